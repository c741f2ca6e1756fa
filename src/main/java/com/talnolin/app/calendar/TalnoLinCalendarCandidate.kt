/*
 * Pairs a CalendarAccount with its event count and marker count.
 */
package com.talnolin.app.calendar

data class TalnoLinCalendarCandidate(
    val account: CalendarAccount,
    val eventCount: Int,
    val markerCount: Int,
)
