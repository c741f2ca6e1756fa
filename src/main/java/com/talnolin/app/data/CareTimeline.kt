/*
 * Groups timeline entries by calendar day and keeps undated entries in a separate unscheduled
 * list.
 */
package com.talnolin.app.data

import java.time.LocalDate

data class CareTimeline(
    val days: Map<LocalDate, List<CareTimelineEntry>>,
    val unscheduled: List<CareTimelineEntry> = emptyList()
) {
    /**
     * For example, days holding 3 and 1 entries plus 2 unscheduled give 6.
     */
    val total: Int get() = days.values.sumOf { it.size } + unscheduled.size
    val isEmpty: Boolean get() = days.isEmpty() && unscheduled.isEmpty()
}
