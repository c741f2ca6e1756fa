/*
 * Carries record and pet ids, a confirmed flag, and expectedEvent defaulting false.
 */
package com.talnolin.app.calendar

data class HealthCalendarCleanup(
    val recordId: String,
    val petId: String,
    val confirmed: Boolean,
    val expectedEvent: Boolean = false,
)
