/*
 * Describes one timeline item that may carry a reminder, a care task, or neither, alongside shared
 * display fields.
 */
package com.talnolin.app.data

data class CareTimelineEntry(
    val key: String,
    val title: String,
    val petId: String,
    val petName: String,
    val dueAt: String,
    val reminder: Reminder? = null,
    val task: CareTask? = null
) {
    val isTask: Boolean get() = task != null

    /**
     * A task wins over a reminder. The fixed default is used when the reminder is null or its
     * typeText yields null.
     */
    val typeLabel: String get() = if (task != null) "照护任务" else reminder?.typeText ?: "照护"
}
