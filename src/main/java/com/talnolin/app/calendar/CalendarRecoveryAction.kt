package com.talnolin.app.calendar

/**
 * Declaration order fixes ordinals, so reordering changes any ordinal-based comparison.
 */
internal enum class CalendarRecoveryAction {
    CREATE,
    CLAIM,
    SELECT,
}
