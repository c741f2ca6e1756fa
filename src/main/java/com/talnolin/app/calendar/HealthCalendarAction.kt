/*
 * Lists the three outcomes healthCalendarAction picks from: none, upsert or delete.
 */
package com.talnolin.app.calendar

enum class HealthCalendarAction { NONE, UPSERT, DELETE }
