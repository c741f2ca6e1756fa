/*
 * Minimal row identity made of the row id, its calendar id and its key.
 */
package com.talnolin.app.calendar

data class CalendarRow(
    val id: Long,
    val calendar: Long,
    val key: String,
)
