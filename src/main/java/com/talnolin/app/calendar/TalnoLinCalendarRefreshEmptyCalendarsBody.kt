package com.talnolin.app.calendar

/**
 * The empty-calendar list returned is the store's list of cleanable empty calendars.
 */
internal suspend fun TalnoLinCalendar.refreshEmptyCalendarsBody(): List<EmptyTalnoLinCalendar> =
    store.cleanableEmptyCalendars()
