/*
 * Groups pending reminders and care tasks by calendar day in reminderZone and counts them for
 * today, tomorrow and the days through Sunday. futureCareGroups feeds futureCareSummary, and
 * careTimeline feeds careTimelineSummary. Both grouping functions drop items dated before today
 * and sort by instant before grouping, so each day's list is in time order and the map keys come
 * out in ascending date order.
 */
package com.talnolin.app.data

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters

/** Pending feeding reminders from today on, grouped by their day in the reminder zone. */
fun futureCareGroups(records: List<Reminder>, today: LocalDate): Map<LocalDate, List<Reminder>> =
    activePendingReminders(records, today)
        .asSequence()
        .filter { it.type == "FEEDING" && it.status == "PENDING" }
        .distinctBy { it.id }
        .mapNotNull { item ->
            val dueAt = runCatching { OffsetDateTime.parse(item.dueAt).atZoneSameInstant(reminderZone) }.getOrNull()
            // A reminder whose due time fails to parse is dropped rather than kept undated, unlike
            // tasks in careTimeline.
            if (dueAt == null || dueAt.toLocalDate().isBefore(today)) null else dueAt to item
        }
        .sortedBy { it.first }
        .groupBy(
            keySelector = { it.first.toLocalDate() },
            valueTransform = { it.second },
        )

/** Counts for today, tomorrow and the rest of the week up to Sunday. */
fun futureCareSummary(groups: Map<LocalDate, List<Reminder>>, today: LocalDate): FutureCareSummary {
    // nextOrSame makes a Sunday its own week end; on a Wednesday the window runs four days, to the
    // coming Sunday. thisWeek also counts today and tomorrow, except that on a Sunday tomorrow
    // falls outside the window.
    val endOfWeek = today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
    return FutureCareSummary(
        today = groups[today].orEmpty().size,
        tomorrow = groups[today.plusDays(1)].orEmpty().size,
        thisWeek = groups.filterKeys { it in today..endOfWeek }.values.sumOf { it.size },
    )
}

/** Groups pending tasks by day in the reminder zone. Tasks without a due time are returned separately. */
fun careTimeline(tasks: List<CareTask>, today: LocalDate): CareTimeline {
    // The zoned time is kept beside each entry only so that entries can be sorted and bucketed by
    // day.
    val dated = ArrayList<Pair<ZonedDateTime, CareTimelineEntry>>()
    val undated = ArrayList<CareTimelineEntry>()
    tasks.asSequence()
        .filter { it.status == "PENDING" }
        .distinctBy { it.id }
        .forEach { task ->
            val entry = CareTimelineEntry(
                key = "task:${task.id}",
                title = task.title,
                petId = task.petId,
                petName = task.petName,
                dueAt = task.dueAt,
                task = task,
            )
            val dueAt = runCatching { OffsetDateTime.parse(task.dueAt).atZoneSameInstant(reminderZone) }.getOrNull()
            // A blank or unparsable due time sends the task to the unscheduled list, while a
            // parsed time before today drops the task altogether.
            if (task.dueAt.isBlank() || dueAt == null) {
                undated += entry
            } else if (!dueAt.toLocalDate().isBefore(today)) {
                dated += dueAt to entry
            }
        }
    // Unscheduled tasks have no time to sort by, so they are ordered by title instead.
    return CareTimeline(
        days = dated
            .sortedBy { it.first }
            .groupBy(keySelector = { it.first.toLocalDate() }, valueTransform = { it.second }),
        unscheduled = undated.sortedBy { it.title },
    )
}

/** The today/tomorrow/this-week summary for a care timeline. */
fun careTimelineSummary(timeline: CareTimeline, today: LocalDate): FutureCareSummary {
    // The window is the same Sunday-ending range as in futureCareSummary, applied to the
    // timeline's day buckets.
    val endOfWeek = today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
    return FutureCareSummary(
        today = timeline.days[today].orEmpty().size,
        tomorrow = timeline.days[today.plusDays(1)].orEmpty().size,
        thisWeek = timeline.days.filterKeys { it in today..endOfWeek }.values.sumOf { it.size },
    )
}
