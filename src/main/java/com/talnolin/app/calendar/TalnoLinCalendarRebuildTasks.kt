package com.talnolin.app.calendar

/**
 * Fetches one page of care tasks, with the text filters left blank.
 */
internal class TalnoLinCalendarRebuildTasks(private val calendar: TalnoLinCalendar) {
    suspend operator fun invoke(pageSize: Int) =
        calendar.api.careTasks("", "", false, pageSize)
            .let { TalnoLinCalendar.Page(it.items, it.total, it.hasMore) }
}
