/*
 * Lists healthCalendarDeletionResolution's outcomes: wait, keep the event, or remove it.
 */
package com.talnolin.app.calendar

enum class HealthCalendarDeletionResolution { WAIT, RETAIN_EVENT, REMOVE_EVENT }
