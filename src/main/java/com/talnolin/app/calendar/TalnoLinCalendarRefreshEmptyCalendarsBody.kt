package com.talnolin.app.calendar

/**
 * The empty-calendar list returned is the result of pruning duplicate calendars.
 */
internal suspend fun TalnoLinCalendar.refreshEmptyCalendarsBody(): List<EmptyTalnoLinCalendar> =
    store.pruneDuplicateCalendars()
