/*
 * Pairs a numeric calendar id with a name for selection.
 */
package com.talnolin.app.calendar

data class HealthCalendarChoice(val id: Long, val name: String)
