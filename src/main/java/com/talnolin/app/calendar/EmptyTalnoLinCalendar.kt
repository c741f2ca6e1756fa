/*
 * Describes one calendar by id, name, account, account type and event count.
 */
package com.talnolin.app.calendar

data class EmptyTalnoLinCalendar(
    val id: Long,
    val name: String,
    val account: String,
    val accountType: String,
    val eventCount: Int,
)
