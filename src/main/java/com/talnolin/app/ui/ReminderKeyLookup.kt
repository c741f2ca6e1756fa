/*
 * Maps a list index to the key of the reminder at that index.
 */
package com.talnolin.app.ui

import com.talnolin.app.data.Reminder

class ReminderKeyLookup(
    private val key: (Reminder) -> Any,
    private val items: List<Reminder>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
