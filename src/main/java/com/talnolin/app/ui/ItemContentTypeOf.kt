/*
 * Turns a per-item content-type function into a lookup by index over a fixed list.
 */
package com.talnolin.app.ui

/**
 * [FoodScreen] 内部使用。
 */
private class ItemContentTypeOf<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Throws for an index outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
