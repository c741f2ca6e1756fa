package com.talnolin.app

import com.talnolin.app.data.financeZone
import java.math.BigDecimal
import java.time.LocalDate
import java.time.YearMonth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinanceModelTest {
    private val h = ModelHarness()
    private val model = FinanceModel(h.api, h.scope, { true }, h.navigate, h.changed)

    @After
    fun close() = h.close()

    private fun settled(action: () -> Unit) {
        action()
        h.settle()
    }

    @Test
    fun recordIsSavedEditedAndDeletedAcrossMonthsAndYears() {
        settled { model.open(add = true) }
        assertEquals("financeForm", h.routes.last())
        model.change(model.draft.copy(amount = "0", petId = h.pet.id))
        model.save()
        assertEquals("金额须大于0，最多两位小数", model.errors["amount"])

        model.change(model.draft.copy(amount = "35.50"))
        settled { model.save() }
        assertEquals("账单已保存", model.message)
        assertEquals(BigDecimal("35.50"), model.statistics!!.expense)
        model.show(model.records!!.single())
        model.edit()
        model.change(model.draft.copy(amount = "40"))
        settled { model.save() }
        assertEquals("financeDetail", h.routes.last())
        assertEquals(BigDecimal("40.00"), model.statistics!!.expense)

        // The record is this month's: last month shows nothing, and so does last year.
        val month = model.month
        settled { model.shiftMonth(-1) }
        assertEquals(YearMonth.parse(month).minusMonths(1).toString(), model.month)
        assertEquals(0, model.total)
        settled { model.shiftMonth(1) }
        assertEquals(1, model.total)
        val year = LocalDate.now(financeZone).year
        settled { model.shiftYear(-1) }
        assertEquals(year - 1 to BigDecimal.ZERO, model.yearly!!.year to model.yearly!!.expense.stripTrailingZeros())
        settled { model.shiftYear(1) }
        assertEquals(BigDecimal("40.00"), model.yearly!!.expense)

        settled { model.remove() }
        assertEquals("账单已删除", model.message)
        assertNull(model.detail)
        assertEquals(0, model.total)
    }

    @Test
    fun categoryIsCreatedRenamedAndDeleted() {
        settled { model.open() }
        val errors = mutableListOf<String>()
        model.addCategory("  ", "pets", "EXPENSE") { errors += it }
        assertEquals(listOf("分类名称不能为空"), errors)

        settled { model.addCategory("训练", "shield", "EXPENSE") { errors += it } }
        val added = model.categories.single { it.name == "训练" }
        settled { model.renameCategory(added.id, "训练课", "shield") { errors += it } }
        assertEquals("训练课", model.categories.single { it.id == added.id }.name)
        settled { model.deleteCategory(added.id) { errors += it } }
        assertEquals(emptyList<Any>(), model.categories.filter { it.id == added.id })
        assertEquals(listOf("分类名称不能为空"), errors)
    }
}
