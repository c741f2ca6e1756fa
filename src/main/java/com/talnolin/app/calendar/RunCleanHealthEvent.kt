/*
 * Deletes the calendar rows linked to one health record. Identity and permission are rechecked
 * before, during and after removal, and the rows are queried again afterwards to confirm that none
 * remain.
 */
package com.talnolin.app.calendar

internal suspend fun TalnoLinCalendar.runCleanHealthEvent(scope: String, id: String) {
    fun live() { check(identity() == scope && permitted()) }
    live()
    val marker = key(scope, "health", id)
    val rows = store.healthCleanupRows(scope, marker, healthCalendarMarker(scope, id))
    // first throws if no pending cleanup matches id, even when rows exist.
    val intent = store.healthCleanup(scope).first { it.recordId == id }
    if (rows.isNotEmpty()) {
        store.remove(scope, rows) { live() }
        check(store.healthCleanupRows(scope, marker, healthCalendarMarker(scope, id)).isEmpty())
        live(); store.finishHealthCleanup(scope, id)
    } else { check(!intent.expectedEvent); live(); store.completeUnlinkedHealthDeletion(scope, id) }
}
