/*
 * Holds one record's type and attachment count, as read by petHealthOverview.
 */
package com.talnolin.app.data

data class HealthOverviewRecord(
    val type: String,
    val attachmentCount: Int
)
