package com.talnolin.app.ui

// 字符串按倒序排列。
/**
 * [FoodScreen] 内部使用。
 */
private class DescendingStringComparator : Comparator<String> {
    /**
     * Swapping the arguments reverses natural order, so "b" sorts before "a".
     */
    override fun compare(a: String, b: String): Int = compareValues(b, a)
}
