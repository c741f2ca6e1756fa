/*
 * Pairs a selection string with the positional arguments used to match rows.
 */
package com.talnolin.app.calendar

data class CalendarRowMatch(
    val selection: String,
    val args: Array<String>,
)
