/*
 * Holds one dated weight reading; petHealthOverview sorts these by their date string.
 */
package com.talnolin.app.data

data class HealthOverviewWeight(val date: String, val weight: Double)
