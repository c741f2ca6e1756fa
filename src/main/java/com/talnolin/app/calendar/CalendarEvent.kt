/*
 * Internal value type that pairs an event key with its title and start value.
 */
package com.talnolin.app.calendar

internal data class CalendarEvent(
    val key: String,
    val title: String,
    val start: Long,
)
