/*
 * Returns the keys the store owns for a scope that start with that scope's reminder prefix, as a
 * set.
 */
package com.talnolin.app.calendar

internal fun TalnoLinCalendar.boundReminderKeys(scope: String): Set<String> {
    val owned = store.owned(scope).map { it.key }
    val prefix = "talnolin://calendar/$scope/reminder/"
    return owned.filterTo(mutableSetOf()) { it.startsWith(prefix) }
}
