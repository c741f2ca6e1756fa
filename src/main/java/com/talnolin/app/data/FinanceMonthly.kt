/*
 * Builds one month's finance summary from JSON, using the shared text and decimal helpers for the
 * totals and turning each entry of the optional "categories" array into a FinanceCategoryTotal.
 */
package com.talnolin.app.data

import java.math.BigDecimal
import org.json.JSONObject

data class FinanceMonthly(
    val month: String,
  val expense: BigDecimal,
  val income: BigDecimal,
  val categories: List<FinanceCategoryTotal>
) {
  /**
   * This is recomputed on every read, so income 100 and expense 30 give 70, and a larger expense
   * gives a negative result.
   */
  val balance: BigDecimal get() = income - expense

  companion object {
    fun fromJson(j: JSONObject): FinanceMonthly {
      val arr = j.optJSONArray("categories")
      return FinanceMonthly(
        month = text(j, "month"),
        expense = decimal(j, "totalExpense"),
        income = decimal(j, "totalIncome"),
        categories = (0 until (arr?.length() ?: 0)).map { i ->
          val entry = arr!!.getJSONObject(i)
          FinanceCategoryTotal(
            id = text(entry, "categoryId").ifBlank { text(entry, "id") },
            name = text(entry, "name"),
            type = text(entry, "type"),
            amount = decimal(entry, "amount"),
            percent = decimal(entry, "percent")
          )
        }
      )
    }
  }
}
