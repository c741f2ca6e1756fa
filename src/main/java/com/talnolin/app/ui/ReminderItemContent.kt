/*
 * Renders the reminder at a given index as a row, binding the record callback to that reminder so
 * the row can call it without arguments.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talnolin.app.data.Reminder
import java.time.LocalDate

@Composable
fun LazyItemScope.ReminderItemContent(
    items: List<Reminder>,
    today: LocalDate?,
    canWrite: Boolean,
    onQuickComplete: (Reminder) -> Unit,
    onRecord: (Reminder) -> Unit,
    index: Int,
) {
    val reminder = items[index]
    ReminderRow(
        reminder = reminder,
        today = today!!,
        canWrite = canWrite,
        onQuickComplete = onQuickComplete,
        onRecord = { onRecord(reminder) })
}
