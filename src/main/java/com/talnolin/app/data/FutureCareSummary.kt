package com.talnolin.app.data

/** Counts of future care items for today, tomorrow and this week. */
data class FutureCareSummary(
    val today: Int,
    val tomorrow: Int,
    val thisWeek: Int,
)
