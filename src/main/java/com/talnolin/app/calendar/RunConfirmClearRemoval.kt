package com.talnolin.app.calendar

internal suspend fun TalnoLinCalendar.runConfirmClearRemoval(
    scope: String,
    rows: Set<CalendarRow>,
): CleanupRemovalResult {
    val owned = store.owned(scope)
    // The confirmed rows must cover every owned row, and may only add rows that no longer exist.
    check(owned.all { it in rows })
    check(rows.all { it in owned || store.rowById(it.id) == null })
    // Calendar lookup needs scope and permission; removal afterwards only rechecks scope.
    val cal = store.calendar(scope) { check(identity() == scope && permitted()) }
    return removeAndMeasure(scope, cal, rows) { check(identity() == scope) }
}
