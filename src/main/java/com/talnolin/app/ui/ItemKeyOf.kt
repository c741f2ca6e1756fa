package com.talnolin.app.ui

// LazyColumn 的 key：按索引取项，再由 key 函数求值。
/**
 * [FoodScreen] 内部使用。
 */
private class ItemKeyOf<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Keys must be unique per item; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
