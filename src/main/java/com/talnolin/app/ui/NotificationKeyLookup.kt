/*
 * Turns an index into the key of the item at that index.
 */
package com.talnolin.app.ui

class NotificationKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
