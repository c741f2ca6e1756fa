/*
 * Removes each confirmed empty calendar in turn on IO, drops it from emptyCalendars right after it
 * is removed, and then reloads the list.
 */
package com.talnolin.app.calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TalnoLinCalendar.runConfirmEmptyCalendarCleanup(
    scope: String,
    candidates: List<EmptyTalnoLinCalendar>,
) {
    // Checked once up front, and each removal checks again.
    check(requireIdentity() == scope && permitted())
    candidates.forEach { candidate ->
        withContext(Dispatchers.IO) { runRemoveEmptyCandidate(candidate, scope) }
        emptyCalendars = emptyCalendars.filterNot { it.id == candidate.id }
    }
    refreshEmptyCalendars()
    message = "已逐条清理 ${candidates.size} 个空栖侣日历。"
}
