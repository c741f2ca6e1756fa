/*
 * Maps a list index to the content type of the reminder at that index.
 */
package com.talnolin.app.ui

import com.talnolin.app.data.Reminder

class ReminderContentTypeLookup(
    private val contentType: (Reminder) -> Any?,
    private val items: List<Reminder>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
