/*
 * Removes the confirmed leftover rows on the IO dispatcher, records the count delta as a cleanup
 * review, and sets a summary message that combines the old and new review state.
 */
package com.talnolin.app.calendar

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TalnoLinCalendar.runConfirmClear(
    scope: String,
    previousReviewPending: Boolean,
    rows: Set<CalendarRow>,
) {
    check(requireIdentity() == scope)
    val result = withContext(Dispatchers.IO) { runConfirmClearRemoval(scope, rows) }
    val reviewPending = recordCleanupReview(scope, result.delta)
    message = appendCleanupReviewMessage("已清理 ${result.removed} 条历史残留日历事件，${currentCountLabel(result.actualAfter)}。", previousReviewPending, reviewPending)
    // The message is set before throwing, so the user still sees the removal result when the delta
    // stops this round.
    if (cleanupDeltaStopsCurrentRound(result.delta)) {
        Log.w("TalnoLinCalendar", "cleanup delta under; stopping current clear action")
        throw CleanupDeltaUnderException()
    }
}
