package com.talnolin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talnolin.app.data.Reminder
import java.time.LocalDate

class ReminderItemContent(
    private val items: List<Reminder>,
    private val today: LocalDate?,
    private val canWrite: Boolean,
    private val onQuickComplete: (Reminder) -> Unit,
    private val onRecord: (Reminder) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val reminder = items[index]
        ReminderRow(
            reminder = reminder,
            today = today!!,
            canWrite = canWrite,
            onQuickComplete = onQuickComplete,
            onRecord = { onRecord(reminder) })
    }
}
