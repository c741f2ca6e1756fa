/*
 * Bundles one page of HealthRecord items with a total and a hasMore flag.
 */
package com.talnolin.app.data

data class HealthPage(
    val items: List<HealthRecord>,
    val total: Int,
    val hasMore: Boolean
)
