/*
 * Links a calendar id to an event id, with enabled defaulting to true.
 */
package com.talnolin.app.calendar

data class HealthCalendarLink(
    val calendarId: Long,
    val eventId: Long,
    val enabled: Boolean = true,
)
