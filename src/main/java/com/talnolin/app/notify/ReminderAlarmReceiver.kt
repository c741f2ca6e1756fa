/*
 * Turns a fired reminder alarm into a posted notification. It reads the extras stored under
 * ReminderNotifier's keys and passes them to ReminderNotifier.post.
 */
package com.talnolin.app.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra(ReminderNotifier.EXTRA_ID).orEmpty()
        val title = intent.getStringExtra(ReminderNotifier.EXTRA_TITLE).orEmpty()
        // A missing id or title becomes an empty string and drops the alarm, while pet and due may
        // be empty.
        if (id.isBlank() || title.isBlank()) return
        ReminderNotifier(context).post(
            id,
            title,
            intent.getStringExtra(ReminderNotifier.EXTRA_PET).orEmpty(),
            intent.getStringExtra(ReminderNotifier.EXTRA_DUE).orEmpty(),
        )
    }
}
