package com.talnolin.app.data

/** 提醒分页结果。 */
data class ReminderPage(val items: List<Reminder>, val total: Int, val hasMore: Boolean)
