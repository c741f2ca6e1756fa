/*
 * Identifies a record for deletion by its record id and pet id.
 */
package com.talnolin.app.calendar

data class HealthCalendarDeleteIntent(val recordId: String, val petId: String)
