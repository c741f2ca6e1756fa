package com.talnolin.app.data

/** 提醒摘要。 */
data class ReminderSummary(val title: String, val dueAt: String, val overdue: Boolean)
