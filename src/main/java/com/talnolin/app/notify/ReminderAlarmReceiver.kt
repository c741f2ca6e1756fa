package com.talnolin.app.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("reminder_id").orEmpty()
        val title = intent.getStringExtra("reminder_title").orEmpty()
        // An alarm lacking an id or title posts nothing; pet and due text may be empty.
        if (id.isBlank() || title.isBlank()) return
        ReminderNotifier(context).post(
            id,
            title,
            intent.getStringExtra("reminder_pet").orEmpty(),
            intent.getStringExtra("reminder_due").orEmpty(),
        )
    }
}
