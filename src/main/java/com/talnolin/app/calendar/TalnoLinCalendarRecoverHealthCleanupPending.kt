/*
 * Returns the store's pending health cleanup records for one scope, passed through unchanged.
 */
package com.talnolin.app.calendar

internal class TalnoLinCalendarRecoverHealthCleanupPending(
    private val calendar: TalnoLinCalendar,
    private val scope: String
) {
    operator fun invoke(): List<HealthCalendarCleanup> = calendar.store.healthCleanup(scope)
}
