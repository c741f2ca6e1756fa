/*
 * Lists the health filter entries with the type code each selects, and keeps weight points within
 * a trailing day window ending at a given instant.
 */
package com.talnolin.app.data

import java.time.Instant

data class HealthModulePolicy(
    val key: String,
    val label: String,
    val action: String,
    val type: String? = null,
)

/**
 * The all entry uses an empty type, while the others carry a code from healthTypes; visit selects
 * ILLNESS.
 */
val healthModulePolicies = listOf(
    HealthModulePolicy("all", "全部", "filter", ""),
    HealthModulePolicy("vaccine", "疫苗", "filter", "VACCINE"),
    HealthModulePolicy("deworming", "驱虫", "filter", "DEWORMING"),
    HealthModulePolicy("medication", "用药", "filter", "MEDICATION"),
    HealthModulePolicy("visit", "就诊", "filter", "ILLNESS"),
    HealthModulePolicy("checkup", "体检", "filter", "EXAMINATION"),
    HealthModulePolicy("surgery", "手术", "filter", "SURGERY"),
    HealthModulePolicy("general", "日常", "filter", "GENERAL")
)

fun healthWeightsInRange(
    weights: List<HealthWeightRangePoint>,
    range: String,
    cutoffEpochMillis: Long
): List<HealthWeightRangePoint> {
    /**
     * A range that is not a positive integer leaves cutoff null, keeping every finite positive
     * weight; "30" moves the cutoff back 2,592,000,000 ms, computed in Long to avoid Int overflow.
     * Points whose recordedAt fails to parse are dropped only when a cutoff applies.
     */
    val days = range.toIntOrNull()?.takeIf { it > 0 }
    val cutoff = days?.let { cutoffEpochMillis - it.toLong() * 24 * 60 * 60 * 1000 }
    return weights
        .filter { it.weight.isFinite() && it.weight > 0.0 }
        .filter { point ->
            cutoff == null ||
                runCatching { Instant.parse(point.recordedAt).toEpochMilli() >= cutoff }
                    .getOrDefault(false)
        }
        .sortedBy { it.recordedAt }
}
