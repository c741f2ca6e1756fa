/*
 * Recovers health cleanup, rebuilds for the identity, then notes any unfinished cleanups in the
 * message.
 */
package com.talnolin.app.calendar

internal suspend fun TalnoLinCalendar.resyncBody() {
    val scope = requireIdentity()
    val pendingCleanupCount = recoverHealthCleanup(scope)
    rebuild(scope)
    if (pendingCleanupCount > 0) {
        message = "$message 另有 $pendingCleanupCount 条健康日历清理待核对。"
    }
}
