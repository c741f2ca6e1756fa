/*
 * Orders food records by fedAt, latest first, by swapping compareValues arguments.
 */
package com.talnolin.app

import com.talnolin.app.data.FoodRecord

class FedAtDescendingComparator : Comparator<FoodRecord> {
    override fun compare(a: FoodRecord, b: FoodRecord): Int =
        compareValues(b.fedAt, a.fedAt)
}
