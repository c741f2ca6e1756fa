/*
 * Unchecked exception that carries the candidate calendars from which a selection must be made.
 */
package com.talnolin.app.calendar

internal class CalendarSelectionRequired(
    val candidates: List<TalnoLinCalendarCandidate>,
) : RuntimeException()
