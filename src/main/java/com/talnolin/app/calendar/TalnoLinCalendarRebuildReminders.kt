/*
 * Fetches one page of all reminders and wraps its items, total and hasMore in a calendar Page.
 */
package com.talnolin.app.calendar

internal class TalnoLinCalendarRebuildReminders(private val calendar: TalnoLinCalendar) {
    suspend operator fun invoke(page: Int) =
        calendar.api.reminders("all", "", "", page)
            .let { TalnoLinCalendar.Page(it.items, it.total, it.hasMore) }
}
