/*
 * Enumerates the four verdicts that a cleanup delta check can report in CleanupDeltaResult.
 */
package com.talnolin.app.calendar

enum class CleanupDeltaVerdict { OK, UNDER, OVER, UNAVAILABLE }
