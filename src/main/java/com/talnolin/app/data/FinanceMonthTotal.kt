/*
 * Per-month expense and income totals with their record count.
 */
package com.talnolin.app.data

import java.math.BigDecimal

data class FinanceMonthTotal(
    val month: String,
    val expense: BigDecimal,
    val income: BigDecimal,
    val count: Int
)
