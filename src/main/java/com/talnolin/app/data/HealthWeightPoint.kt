/*
 * Pairs a date string with a weight value for one measurement.
 */
package com.talnolin.app.data

data class HealthWeightPoint(val date: String, val weight: Double)
