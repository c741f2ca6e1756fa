/*
 * One identified weight reading, with its recording time kept as text.
 */
package com.talnolin.app.data

data class HealthWeightRangePoint(val id: String, val recordedAt: String, val weight: Double)
