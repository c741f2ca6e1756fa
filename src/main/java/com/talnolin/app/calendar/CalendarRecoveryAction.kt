/*
 * Enumerates the three recovery actions available for calendar handling.
 */
package com.talnolin.app.calendar

enum class CalendarRecoveryAction {
    CREATE,
    CLAIM,
    SELECT,
}
