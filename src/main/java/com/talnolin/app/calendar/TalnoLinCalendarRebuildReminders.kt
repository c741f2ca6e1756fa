package com.talnolin.app.calendar

/**
 * Fetches one page of all reminders, with every filter left blank.
 */
internal class TalnoLinCalendarRebuildReminders(private val calendar: TalnoLinCalendar) {
    suspend operator fun invoke(pageSize: Int) =
        calendar.api.reminders("all", "", "", pageSize)
            .let { TalnoLinCalendar.Page(it.items, it.total, it.hasMore) }
}
