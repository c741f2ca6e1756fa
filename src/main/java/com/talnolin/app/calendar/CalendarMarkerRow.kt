/*
 * Marker row whose key, package, deleted flag, title and start may each be null.
 */
package com.talnolin.app.calendar

data class CalendarMarkerRow(
    val id: Long,
    val key: String?,
    val packageName: String?,
    val calendar: Long,
    val deleted: Int?,
    val title: String?,
    val start: Long?,
)
