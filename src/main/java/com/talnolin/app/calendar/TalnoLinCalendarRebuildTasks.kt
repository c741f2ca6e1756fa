/*
 * Fetches one page of care tasks using blank filters and false, then wraps the result as a
 * calendar Page.
 */
package com.talnolin.app.calendar

internal class TalnoLinCalendarRebuildTasks(private val calendar: TalnoLinCalendar) {
    suspend operator fun invoke(page: Int) =
        calendar.api.careTasks("", "", false, page)
            .let { TalnoLinCalendar.Page(it.items, it.total, it.hasMore) }
}
