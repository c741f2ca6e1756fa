/*
 * Holds a health record's title, date and hospital as plain strings.
 */
package com.talnolin.app.data

data class HealthSummary(
    val title: String,
    val recordDate: String,
    val hospital: String,
)
