/*
 * Bundles a removed count, a nullable after-count and a CleanupDeltaResult.
 */
package com.talnolin.app.calendar

internal data class CleanupRemovalResult(
    val removed: Int,
    val actualAfter: Int?,
    val delta: CleanupDeltaResult,
)
