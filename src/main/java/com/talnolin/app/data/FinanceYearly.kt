/*
 * Parses a year's finance totals from JSON and turns each entry of the optional "months" array
 * into a FinanceMonthTotal. The year, month and count fields use optInt and optString, which give
 * 0 or an empty string when a key is absent.
 */
package com.talnolin.app.data

import java.math.BigDecimal
import org.json.JSONObject

data class FinanceYearly(
    val year: Int,
  val expense: BigDecimal,
  val income: BigDecimal,
  val months: List<FinanceMonthTotal>
) {
  companion object {
    fun fromJson(j: JSONObject): FinanceYearly {
      val arr = j.optJSONArray("months")
      return FinanceYearly(
        year = j.optInt("year"),
        expense = decimal(j, "totalExpense"),
        income = decimal(j, "totalIncome"),
        months = (0 until (arr?.length() ?: 0)).map { i ->
          val entry = arr!!.getJSONObject(i)
          FinanceMonthTotal(
            month = entry.optString("month"),
            expense = decimal(entry, "expense"),
            income = decimal(entry, "income"),
            count = entry.optInt("count")
          )
        }
      )
    }
  }
}
