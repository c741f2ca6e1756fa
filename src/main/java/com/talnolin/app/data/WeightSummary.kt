/*
 * Pairs one weight reading, which may be null, with its recorded time.
 */
package com.talnolin.app.data

data class WeightSummary(
    val weight: Double?,
    val recordedAt: String,
)
