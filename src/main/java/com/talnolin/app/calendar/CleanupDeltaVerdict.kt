package com.talnolin.app.calendar

/**
 * An exhaustive when over this enum must handle all four values, UNAVAILABLE included.
 */
internal enum class CleanupDeltaVerdict { OK, UNDER, OVER, UNAVAILABLE }
