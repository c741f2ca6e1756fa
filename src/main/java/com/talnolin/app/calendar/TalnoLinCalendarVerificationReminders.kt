/*
 * Fetches one page of reminders with "all" as the first argument and copies its items, total and
 * hasMore into a Page.
 */
package com.talnolin.app.calendar

import com.talnolin.app.data.Reminder

internal suspend fun TalnoLinCalendar.verificationReminders(pageNumber: Int): TalnoLinCalendar.Page<Reminder> {
    val result = api.reminders("all", "", "", pageNumber)
    return TalnoLinCalendar.Page(result.items, result.total, result.hasMore)
}
