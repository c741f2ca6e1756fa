/*
 * Judges a calendar cleanup round from counts, flags and key sets that callers pass in, and keeps
 * no state between calls. The counts before and after a removal give an expected total and a
 * verdict, and an UNDER verdict stops the current round. Review flags add a pending-check note to
 * the user message. The decision function sets how far a planned deletion may go on its own.
 */
package com.talnolin.app.calendar

fun cleanupDeltaResult(actualBefore: Int?, removed: Int, actualAfter: Int?): CleanupDeltaResult {
    require(removed >= 0)
    return if (actualBefore == null || actualAfter == null) {
        CleanupDeltaResult(null, CleanupDeltaVerdict.UNAVAILABLE)
    } else {
        // Example: 20 before and 3 removed expect 17, so an actual 16 gives UNDER and 18 gives
        // OVER.
        val expected = actualBefore - removed
        val verdict = when {
            actualAfter < expected -> CleanupDeltaVerdict.UNDER
            actualAfter > expected -> CleanupDeltaVerdict.OVER
            else -> CleanupDeltaVerdict.OK
        }
        CleanupDeltaResult(expected, verdict)
    }
}

fun confirmedMissingReminderKeys(
    boundKeys: Set<String>,
    firstSnapshotKeys: Set<String>,
    verificationSnapshotKeys: Set<String>
): Set<String> = if (firstSnapshotKeys == verificationSnapshotKeys)
    /**
     * A key counts as missing only when both snapshots agree exactly, so any change between them
     * yields an empty set and nothing is acted on.
     */
    boundKeys - firstSnapshotKeys
else
    emptySet()

fun cleanupDeltaStopsCurrentRound(result: CleanupDeltaResult): Boolean =
    result.verdict == CleanupDeltaVerdict.UNDER

fun appendCleanupReviewMessage(
    message: String,
    previousPending: Boolean,
    currentPending: Boolean
): String =
    when {
        !previousPending && !currentPending -> message
        // A pending current result takes precedence over a pending previous one, and a blank
        // message is dropped so the note has no leading space.
        currentPending -> listOf(message, "本次清理结果待核对。")
            .filter { it.isNotBlank() }
            .joinToString(" ")
        else -> listOf(message, "上次清理结果待核对。")
            .filter { it.isNotBlank() }
            .joinToString(" ")
    }

fun cleanupCountLog(
    stage: String,
    before: Int?,
    removed: Int,
    actualAfter: Int?,
    expected: Int?,
    verdict: CleanupDeltaVerdict
): String =
    "cleanup count stage=$stage before=${before ?: "unknown"} removed=$removed " +
        "actualAfter=${actualAfter ?: "unknown"} expected=${expected ?: "unknown"} " +
        "verdict=${verdict.name.lowercase()}"

fun calendarCleanupDecision(
    desiredNonEmpty: Boolean,
    deleteCount: Int,
    bindingCount: Int
): CalendarCleanupDecision {
    // Example: 4 of 6 bindings is over half and blocks, 3 of 10 with desired events asks for
    // confirmation, and 2 of 10 deletes automatically.
    require(deleteCount >= 0 && bindingCount >= 0 && deleteCount <= bindingCount)
    return when {
        deleteCount == 0 -> CalendarCleanupDecision.NOOP
        // Too many deletions, or more than half of the bindings, is never done automatically.
        deleteCount > 10 || (bindingCount > 0 && deleteCount * 2 > bindingCount) ->
            CalendarCleanupDecision.BLOCK
        // When the desired set is empty, even a small deletion needs confirmation.
        !desiredNonEmpty -> CalendarCleanupDecision.CONFIRM
        deleteCount <= 2 -> CalendarCleanupDecision.AUTO_DELETE
        else -> CalendarCleanupDecision.CONFIRM
    }
}
