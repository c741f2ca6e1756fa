/*
 * Enumerates the four outcomes that a calendar cleanup decision can take.
 */
package com.talnolin.app.calendar

enum class CalendarCleanupDecision {
    NOOP,
    AUTO_DELETE,
    CONFIRM,
    BLOCK,
}
