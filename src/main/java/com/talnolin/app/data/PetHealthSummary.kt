/*
 * Holds health counts, weight points and a weight change.
 */
package com.talnolin.app.data

data class PetHealthSummary(
    val recordCount: Int,
    val typeCounts: LinkedHashMap<String, Int>,
    val attachmentCount: Int,
    val weightPoints: List<HealthWeightPoint>,
    val weightChange: Double?,
) {
    /**
     * Last point's weight; null when weightPoints is empty.
     */
    val latestWeight: Double?
        get() = weightPoints.lastOrNull()?.weight
}
