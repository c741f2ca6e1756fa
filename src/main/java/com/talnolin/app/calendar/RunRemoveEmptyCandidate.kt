/*
 * Deletes one empty calendar, with a callback that rechecks the scope's identity and permission.
 */
package com.talnolin.app.calendar

internal suspend fun TalnoLinCalendar.runRemoveEmptyCandidate(
    candidate: EmptyTalnoLinCalendar,
    scope: String,
) {
    store.removeEmptyCalendar(candidate) { check(identity() == scope && permitted()) }
}
