/*
 * Groups five integer counts summarizing record, care and vaccine activity.
 */
package com.talnolin.app.data

data class HomeHealthSummary(
    val recordCount: Int,
    val pendingCare: Int,
    val pendingVaccine: Int,
    val recentActivity: Int,
    val overdueCare: Int,
)
