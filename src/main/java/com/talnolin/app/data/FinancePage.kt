/*
 * Holds one page of finance records, a total count and a more-pages flag.
 */
package com.talnolin.app.data

data class FinancePage(
  val items: List<FinanceRecord>,
  val total: Int,
  val hasMore: Boolean
)
