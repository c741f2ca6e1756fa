/*
 * Turns an index into the content type of the item at that index.
 */
package com.talnolin.app.ui

class NotificationContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
