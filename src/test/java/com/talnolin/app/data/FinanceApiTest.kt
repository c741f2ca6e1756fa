/*
 * Runs one finance scenario against the backend: a renamed custom category, a system expense
 * category and an income record, then an edit, monthly and yearly totals, and deletion.
 */
package com.talnolin.app.data

import com.talnolin.stubs.Host
import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FinanceApiTest {
    private val api by lazy { TalnoLinApi(RuntimeEnvironment.getApplication()) }

    @Before
    fun setUp() {
        Host.setUp()
    }

    @Test
    fun recordsAndCategoriesAddUpInMonthAndYear() = runBlocking {
        api.registerNew()
        val today = LocalDate.now(financeZone)
        // The first seven characters give the yyyy-MM month key.
        val month = today.toString().take(7)
        // Created and immediately renamed; the records below use its id.
        val toys = api.updateFinanceCategory(api.createFinanceCategory("玩具", "toy", "EXPENSE").id, "玩具零食", "toy")
        val food = api.financeCategories("EXPENSE").first { it.isSystem }
        val income = api.financeCategories("INCOME").first()
        val toy = api.saveFinance(FinanceDraft(categoryId = toys.id, amount = "30", transactionDate = today.toString()))
        api.saveFinance(FinanceDraft(categoryId = food.id, amount = "90", transactionDate = today.toString()))
        api.saveFinance(FinanceDraft(type = "INCOME", categoryId = income.id, amount = "50", transactionDate = today.toString()))
        // Editing the toy record from 30 to 10 returns 10.00 as a BigDecimal.
        assertEquals(BigDecimal("10.00"), api.saveFinance(FinanceDraft.fromRecord(toy).copy(amount = "10")).amount)
        assertEquals("玩具零食", api.financeRecord(toy.id).category.name)

        val monthly = api.financeMonthly(month, "")
        // Expense is 10 + 90 = 100.00, and income is 50.00.
        assertEquals(listOf(BigDecimal("100.00"), BigDecimal("50.00")), listOf(monthly.expense, monthly.income))
        // The food category's percent is 90 of the 100.00 expense, giving 90.00.
        assertEquals(BigDecimal("90.00"), monthly.categories.first { it.id == food.id }.percent)
        // months is indexed from January, hence monthValue - 1. The count of 3 includes the income
        // record.
        val yearly = api.financeYearly(today.year).months[today.monthValue - 1]
        assertEquals(BigDecimal("100.00") to 3, yearly.expense to yearly.count)

        api.deleteFinance(toy.id)
        api.deleteFinanceCategory(toys.id)
        assertTrue(api.financeCategories().none { it.id == toys.id })
        // Two records remain in the month once the toy record is deleted.
        assertEquals(2, api.financeRecords(month, "", "", "", 1).total)
    }
}
