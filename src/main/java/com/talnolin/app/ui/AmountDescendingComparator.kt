package com.talnolin.app.ui

import com.talnolin.app.data.FinanceCategoryTotal

/**
 * Swapped arguments sort the largest amount first; equal amounts compare as 0.
 */
private class AmountDescendingComparator : Comparator<FinanceCategoryTotal> {
    override fun compare(a: FinanceCategoryTotal, b: FinanceCategoryTotal): Int = compareValues(b.amount, a.amount)
}
