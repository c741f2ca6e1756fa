/*
 * Holds one reminder record read from a JSON object, keeping codes and timestamps as raw strings
 * and working out display text and the overdue flag each time they are read. fromJson builds it
 * field by field, using fallbacks where keys are absent.
 */
package com.talnolin.app.data

import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONObject

data class Reminder(
    val id: String,
    val title: String,
    val type: String,
    val petId: String,
    val petName: String,
    val dueAt: String,
    val repeatFreq: String,
    val repeatInterval: Int,
    val reminderDays: Int,
    val notifyEnabled: Boolean,
    val status: String,
    val completedAt: String,
    val completedBy: String,
    val sourceType: String,
    val sourceId: String,
    val repeatUntil: String = "",
    val repeatWeekdays: List<Int> = emptyList()
) {
    val typeText: String get() = reminderTypes[type] ?: "提醒"
    /**
     * Any status other than COMPLETED or CANCELLED, including an empty one, shows as pending.
     */
    val statusText: String get() = when (status) {
        "COMPLETED" -> "已完成"
        "CANCELLED" -> "已取消"
        else -> "待完成"
    }
    /**
     * Checked against the current clock on every read, and only for PENDING reminders; an empty or
     * unparsable dueAt gives false instead of throwing.
     */
    val overdue: Boolean get() = status == "PENDING" && runCatching {
        OffsetDateTime.parse(dueAt).toInstant().isBefore(Instant.now())
    }.getOrDefault(false)

    companion object {
        // Missing repeatInterval and reminderDays become 1 and 3. Weekdays outside 1..7 are
        // dropped, so [0, 3, 9] becomes [3].
        fun fromJson(j: JSONObject) = Reminder(
            id = j.text("id"),
            title = j.text("title"),
            type = j.text("type"),
            petId = j.text("petId"),
            petName = j.text("petName"),
            dueAt = j.text("dueAt"),
            repeatFreq = j.text("repeatFreq"),
            repeatInterval = j.optInt("repeatInterval", 1),
            reminderDays = j.optInt("reminderDays", 3),
            notifyEnabled = j.optBoolean("notifyEnabled"),
            status = j.text("status"),
            completedAt = j.text("completedAt"),
            completedBy = j.optJSONObject("completedBy")?.text("nickname").orEmpty(),
            sourceType = j.text("sourceType"),
            sourceId = j.text("sourceId"),
            repeatUntil = j.text("repeatUntil"),
            repeatWeekdays = j.optJSONArray("repeatWeekdays")?.let { a ->
                (0 until a.length()).map { a.optInt(it) }.filter { it in 1..7 }
            } ?: emptyList()
        )
    }
}
