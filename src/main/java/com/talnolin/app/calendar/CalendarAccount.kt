/*
 * Value type for one calendar, with its owning account, account type and access value.
 */
package com.talnolin.app.calendar

data class CalendarAccount(
    val id: Long,
    val name: String,
    val account: String,
    val accountType: String,
    val access: Int,
)
