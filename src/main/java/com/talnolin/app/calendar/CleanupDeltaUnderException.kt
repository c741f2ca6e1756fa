package com.talnolin.app.calendar

/**
 * Thrown by a cleanup round that removed fewer events than expected; the settings action stops on it.
 */
internal class CleanupDeltaUnderException : RuntimeException()
