package com.talnolin.app.data

/**
 * Card content produced by financeInsight, with tone limited to the noted values.
 */
data class FinanceInsight(
    val tone: String, // "welcome" | "info" | "warn"
    val title: String,
    val detail: String
)
