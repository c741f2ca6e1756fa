/*
 * Turns completed feeding reminders into calendar-day keys in reminderZone, then uses those keys
 * to count a streak of consecutive days and to group the last N days by date. Both public
 * functions parse todayKey as an ISO date and return 0 or an empty list if it fails; reminders
 * whose completedAt cannot be parsed are dropped.
 */
package com.talnolin.app.data

import java.time.LocalDate
import java.time.OffsetDateTime

/**
 * Returns null instead of throwing on a value that isn't an ISO offset timestamp, so callers can
 * skip it with mapNotNull.
 */
private fun shanghaiDateKey(value: String): String? = runCatching {
    OffsetDateTime.parse(value).atZoneSameInstant(reminderZone).toLocalDate().toString()
}.getOrNull()

private fun feedingDates(reminders: List<Reminder>): Set<String> = reminders
    .asSequence()
    .filter { it.type == "FEEDING" && it.status == "COMPLETED" }
    .mapNotNull { shanghaiDateKey(it.completedAt) }
    .toSet()

/** 按上海时间计算连续完成喂食的天数；今天尚未喂食时，从昨天开始继续向前统计。 */
fun feedingStreak(completedReminders: List<Reminder>, todayKey: String): Int {
    val dates = feedingDates(completedReminders)
    var date = runCatching { LocalDate.parse(todayKey) }.getOrNull() ?: return 0
    var streak = 0
    // Example: with dates {06-01, 06-02} and todayKey 06-03, counting starts at 06-02 and the
    // streak is 2.
    if (todayKey !in dates) date = date.minusDays(1)
    while (date.toString() in dates) {
        streak++
        date = date.minusDays(1)
    }
    return streak
}

fun groupFeedingHistory(completedReminders: List<Reminder>, todayKey: String, days: Int = 30): List<FeedingHistoryGroup> {
    val today = runCatching { LocalDate.parse(todayKey) }.getOrNull() ?: return emptyList()
    val totalDays = days.coerceAtLeast(1)
    // With days = 30 the window starts 29 days before today, so it holds 30 days including today;
    // days of zero or less are raised to 1, which leaves today only.
    val startDate = today.minusDays((totalDays - 1).toLong())
    return completedReminders
        .asSequence()
        .filter { it.type == "FEEDING" && it.status == "COMPLETED" && it.completedAt.isNotBlank() }
        .mapNotNull { item ->
            shanghaiDateKey(item.completedAt)?.let { key -> key to item }
        }
        .filter { (key, _) ->
            val date = runCatching { LocalDate.parse(key) }.getOrNull()
            date != null && date >= startDate && date <= today
        }
        .groupBy({ it.first }, { it.second })
        .toList()
        .sortedByDescending { it.first }
        .map { (date, reminders) -> FeedingHistoryGroup(date, reminders.sortedByDescending { runCatching { OffsetDateTime.parse(it.completedAt).toInstant() }.getOrNull() }) }
}
