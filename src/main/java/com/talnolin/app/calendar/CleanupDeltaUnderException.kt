package com.talnolin.app.calendar

/**
 * Private to this file, so no other file can catch it by type.
 */
private class CleanupDeltaUnderException : RuntimeException()
