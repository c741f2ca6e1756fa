/*
 * Pairs an optional expected count with the verdict of a cleanup delta check.
 */
package com.talnolin.app.calendar

data class CleanupDeltaResult(val expected: Int?, val verdict: CleanupDeltaVerdict)
