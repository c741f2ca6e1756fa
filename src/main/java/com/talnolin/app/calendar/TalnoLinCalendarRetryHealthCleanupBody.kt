/*
 * Reruns health-cleanup recovery for a permitted identity and sets a message saying whether any
 * cleanups remain.
 */
package com.talnolin.app.calendar

internal suspend fun TalnoLinCalendar.retryHealthCleanupBody() {
    val scope = requireIdentity()
    check(permitted())
    val remaining = recoverHealthCleanup(scope)
    message = if (remaining == 0) {
        "健康日历待清理事项已处理。"
    } else {
        "仍有 $remaining 条健康日历清理待核对，请稍后重试。"
    }
}
