package com.talnolin.app.ui

import com.talnolin.app.data.Reminder

/** Default content type for reminder list items: none. */
object ReminderNullContentType : Function1<Reminder, Any?> {
    /**
     * Every reminder gets the same null type, so all rows count as one kind.
     */
    override fun invoke(reminder: Reminder): Any? = null
}
