/*
 * Exercises FinanceModel directly against the backend from ModelHarness, settling after each
 * action so its requests finish before any assertion. It covers the month's statistics and
 * category shares, paging of 20 records, pet, type and category filters, refusal to rename or
 * delete system categories, form validation, and a yearly load that cancels a list load.
 */
package com.talnolin.app

import android.os.Looper
import com.talnolin.app.data.FinanceDraft
import com.talnolin.app.ui.ExpenseSlice
import com.talnolin.app.ui.expenseSlices
import com.talnolin.app.ui.share
import java.math.BigDecimal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FinanceScreensTest {
    private val h = ModelHarness()
    private val model = FinanceModel(h.api, h.scope, { true }, h.navigate, h.changed)

    @After
    fun close() = h.close()

    /**
     * Runs an action then settles, so any backend work it starts is done before the next check.
     */
    private fun settled(action: () -> Unit) {
        action()
        h.settle()
    }

    /**
     * Fails unless exactly one category has the name.
     */
    private fun category(name: String) = model.categories.single { it.name == name }

    @Test
    fun monthOpensWithSharesThenFiltersAndPages() {
        settled { model.open() }
        val food = category("食品")
        // 21 food bills for the cat fill more than one page of 20; a vet bill and an allowance
        // are for the family.
        h.call {
            // Expense comes to 21 × 10 = 210 for food plus 90 medical, 300 in all; income is 100.
            repeat(21) { h.api.saveFinance(FinanceDraft(categoryId = food.id, amount = "10", petId = h.pet.id)) }
            h.api.saveFinance(FinanceDraft(categoryId = category("医疗").id, amount = "90"))
            h.api.saveFinance(FinanceDraft(type = "INCOME", categoryId = category("补贴").id, amount = "100"))
        }
        settled { model.retry() }
        val stats = model.statistics!!
        // Food at 210 comes before medical at 90, and the income of 100 adds no slice.
        assertEquals(listOf(ExpenseSlice("食品", BigDecimal("210.00")), ExpenseSlice("医疗", BigDecimal("90.00"))), expenseSlices(stats))
        // 210 of the 300 expense is 70%.
        assertEquals("70%", share(BigDecimal("210.00"), stats.expense))
        // Income minus expense: 100 − 300 = −200.
        assertEquals(BigDecimal("-200.00"), stats.balance)

        // The first page holds 20 of the 23 records; after loadMore all 23 are loaded and hasMore
        // turns false.
        assertEquals(20 to true, model.records!!.size to model.hasMore)
        settled { model.loadMore() }
        assertEquals(23 to false, model.records!!.size to model.hasMore)

        // Filtering by the cat keeps only its 21 food bills, 21 × 10 = 210.
        settled { model.selectPet(h.pet.id) }
        assertEquals(21, model.total)
        assertEquals(BigDecimal("210.00"), model.statistics!!.expense)
        settled { model.clearFilters() }
        settled { model.filterType("INCOME") }
        assertEquals(listOf("补贴"), model.records!!.map { it.category.name })
        // A category of the other type brings its type with it.
        settled { model.filterCategory(category("医疗").id) }
        // Medical is an expense category, so selecting it switches the type to EXPENSE and leaves
        // its one record.
        assertEquals("EXPENSE" to 1, model.type to model.total)
    }

    @Test
    fun systemCategoryAndMissingCategoryAreRefused() {
        // Opens with the add form, so the draft and save below apply.
        settled { model.open(add = true) }
        val errors = mutableListOf<String>()
        settled { model.renameCategory(category("食品").id, "狗粮", "food") { errors += it } }
        settled { model.deleteCategory(category("食品").id) { errors += it } }
        // Both calls report the same refusal through their callbacks.
        assertEquals(listOf("系统分类不能修改", "系统分类不能修改"), errors)

        // An empty category with a valid amount isolates the category error.
        model.change(model.draft.copy(categoryId = "", amount = "12"))
        model.save()
        assertEquals("请选择对应的收支分类", model.errors["category"])
        assertEquals("请检查表单中标出的内容", model.saveError)
    }

    @Test
    fun yearlyStatisticsCancellingAListLoadLeavePagingOpen() {
        model.open()
        // The list load starts and waits on the backend when the yearly load cancels it.
        shadowOf(Looper.getMainLooper()).idle()
        // After the main looper is idled the list load is in flight; loadYearly cancels it, and
        // the model must end not busy and holding yearly data.
        settled { model.loadYearly() }
        assertEquals(false to true, model.busy to (model.yearly != null))
    }
}
