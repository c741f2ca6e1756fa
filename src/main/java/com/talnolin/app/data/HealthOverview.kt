/*
 * Turns nullable home counts into a HomeHealthSummary with zeros in place of nulls, then picks one
 * HealthInsight message from it by a fixed priority. Separately summarises a pet's records and
 * weights: it counts records per type, orders weights by date and derives the latest weight
 * change.
 */
package com.talnolin.app.data

import kotlin.math.round

fun homeHealthOverview(
    recordCount: Int?,
    pendingCare: Int?,
    pendingVaccine: Int?,
    recentActivity: Int?,
    overdueCare: Int? = 0
) = HomeHealthSummary(
    recordCount = recordCount ?: 0,
    pendingCare = pendingCare ?: 0,
    pendingVaccine = pendingVaccine ?: 0,
    recentActivity = recentActivity ?: 0,
    overdueCare = overdueCare ?: 0
)

/**
 * The first matching branch wins, so overdue care outranks having no records, which outranks
 * pending vaccines, then pending care; e.g. overdueCare 0, recordCount 5, pendingVaccine 2 yields
 * the plural vaccine title.
 */
fun healthInsight(summary: HomeHealthSummary): HealthInsight = when {
    summary.overdueCare > 0 -> HealthInsight(
        tone = "care",
        title = if (summary.overdueCare == 1) "有一项照护提醒已到时间" else "有 ${summary.overdueCare} 项照护提醒已到时间",
        detail = "看看提醒内容，安排好后记得回来标记完成。"
    )
    summary.recordCount <= 0 -> HealthInsight(
        tone = "welcome",
        title = "每一次小记录，都是认真陪伴",
        detail = "可以从体重、疫苗或驱虫开始，慢慢建立毛孩子的健康足迹。"
    )
    summary.pendingVaccine > 0 -> HealthInsight(
        tone = "care",
        title = if (summary.pendingVaccine == 1) "有一项疫苗待办" else "有 ${summary.pendingVaccine} 项疫苗待办",
        detail = "按时接种很重要，看看提醒内容并安排接种时间。"
    )
    summary.pendingCare > 0 -> HealthInsight(
        tone = "care",
        title = "照护安排已经在日历里",
        detail = "按提醒一步步完成就好，日常的小心意都算数。"
    )
    summary.recentActivity == 0 -> HealthInsight(
        tone = "warm",
        title = "今天没有待办，陪它玩一会儿也很好",
        detail = "照护记录都收好了，留一点时间给散步、梳毛或安静陪伴。"
    )
    else -> HealthInsight(
        tone = "warm",
        title = "你们一直在认真照顾彼此",
        detail = "近期的照护记录已经收好，继续按自己的节奏陪伴就很好。"
    )
}

fun petHealthOverview(
    records: List<HealthOverviewRecord>,
    weights: List<HealthOverviewWeight>
): PetHealthSummary {
    // The insertion-ordered map keeps types in the order they first appear in records.
    val countByType = linkedMapOf<String, Int>()
    records.forEach { record ->
        val key = record.type
        countByType[key] = (countByType[key] ?: 0) + 1
    }

    val weightPoints = weights
        .sortedBy { it.date }
        .map { HealthWeightPoint(date = it.date, weight = it.weight) }

    val weightChange = if (weightPoints.size >= 2) {
        val latest = weightPoints.last()
        val previous = weightPoints[weightPoints.lastIndex - 1]
        // Rounds to two decimals: 5.237 minus 5.0 scales to 23.7, which rounds to 24, giving 0.24.
        round((latest.weight - previous.weight) * 100) / 100
    } else {
        null
    }

    // Negative attachment counts add zero.
    val attachmentCount = records.sumOf { it.attachmentCount.coerceAtLeast(0) }
    return PetHealthSummary(
        recordCount = records.size,
        typeCounts = countByType,
        attachmentCount = attachmentCount,
        weightPoints = weightPoints,
        weightChange = weightChange
    )
}
