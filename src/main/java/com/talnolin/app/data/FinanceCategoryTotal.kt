package com.talnolin.app.data

import java.math.BigDecimal

/** 分类汇总。 */
data class FinanceCategoryTotal(
    val id: String,
    val name: String,
    val type: String,
    val amount: BigDecimal,
    val percent: BigDecimal,
)
