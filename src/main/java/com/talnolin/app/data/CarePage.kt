/*
 * Groups one page of CareTask items with a total count and a hasMore flag.
 */
package com.talnolin.app.data

data class CarePage(
    val items: List<CareTask>,
    val total: Int,
    val hasMore: Boolean
)
