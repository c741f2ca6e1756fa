/*
 * Holds one page of food records, the total count and whether more pages follow.
 */
package com.talnolin.app.data

data class FoodPage(val items: List<FoodRecord>, val total: Int, val hasMore: Boolean, val page: Int = 1)
