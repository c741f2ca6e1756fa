/*
 * Holds the editable text form of a reminder, checks it, and turns it into a JSON body.
 * fromReminder fills a draft from a stored Reminder and keeps its dueAt in originalDueAt. validate
 * collects a message for each bad field. payload should only be called once validate returns an
 * empty map, because it parses and converts numbers without any fallback.
 */
package com.talnolin.app.data

import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject

/** 提醒新增/编辑草稿，文本字段逐项校验并生成写入体。 */
data class ReminderDraft(
    val id: String? = null,
    val title: String = "",
    val type: String = "CUSTOM",
    val petId: String = "",
    val date: String = LocalDate.now(reminderZone).toString(),
    val time: String = "09:00",
    val repeatFreq: String = "NONE",
    val repeatInterval: String = "1",
    val reminderDays: String = "3",
    val notifyEnabled: Boolean = true,
    val originalDueAt: String = "",
    val repeatUntil: String = "",
    val calendarEnabled: Boolean = true,
    /** 周重复日：使用 ISO 星期 1-7。 */
    val repeatWeekdays: Set<Int> = emptySet()
) {
    /**
     * Returns a map from field key to message and checks every field rather than stopping at the
     * first error; an empty map means the draft is valid.
     */
    fun validate(): Map<String, String> {
        val errors = mutableMapOf<String, String>()
        if (title.isBlank() || title.trim().length > 150) errors["title"] = "请填写1～150个字符的标题"
        if (type !in reminderTypes) errors["type"] = "请选择提醒类型"
        val firstDateValue = runCatching { LocalDate.parse(date) }.getOrNull()
        if (firstDateValue == null || firstDateValue.year !in 1970..2100) {
            errors["date"] = "请输入有效日期（YYYY-MM-DD）"
        }
        // The regex requires exactly two-digit HH:mm, so "9:00" fails. LocalTime.parse then
        // rejects values like "29:00" that the regex allows.
        if (!Regex("[0-2][0-9]:[0-5][0-9]").matches(time) || runCatching { LocalTime.parse(time) }.isFailure) {
            errors["time"] = "请输入有效时间（HH:mm）"
        }
        if (repeatFreq !in reminderRepeats) errors["repeatFreq"] = "请选择重复规则"
        // A weekday set holding only out-of-range values such as 0 or 8 counts as empty here.
        if (repeatFreq == "WEEKLY" && repeatWeekdays.none { it in 1..7 }) {
            errors["repeatWeekdays"] = "请至少选择一个提醒日"
        }
        // A non-empty label from repeatWeekdayMismatchLabel is treated as an error; the check runs
        // only for weekly repeats.
        val weekdayMismatch = if (repeatFreq == "WEEKLY") {
            repeatWeekdayMismatchLabel(date, repeatWeekdays)
        } else { "" }
        if (weekdayMismatch.isNotEmpty()) {
            errors["repeatWeekdayMismatch"] = weekdayMismatch
        }
        if (repeatFreq != "NONE") {
            val interval = repeatInterval.toIntOrNull()
            if (interval == null || interval !in 1..365) errors["repeatInterval"] = "间隔须为1～365"
        }
        // An end date is checked only for repeating reminders. It must be strictly after the first
        // date, so an end date equal to it is rejected. If the first date failed to parse, only
        // the end date's own format is checked.
        if (repeatFreq != "NONE" && repeatUntil.isNotBlank()) {
            val until = runCatching { LocalDate.parse(repeatUntil) }.getOrNull()
            if (until == null) errors["repeatUntil"] = "请输入有效截止日期"
            else if (firstDateValue != null && !until.isAfter(firstDateValue)) {
                errors["repeatUntil"] = "截止日期必须晚于首次提醒日期"
            }
        }
        // The days-ahead value is checked whatever the repeat rule is.
        val days = reminderDays.toIntOrNull()
        if (days == null || days !in 0..30) errors["reminderDays"] = "提前天数须为0～30"
        return errors
    }

    fun payload(): JSONObject {
        // When the date and time are unchanged, the stored dueAt string is sent back as it is.
        // Otherwise a new value is built from the local date and time in reminderZone and written
        // as an ISO offset date-time.
        val dueAt = if (originalDueAt.isNotBlank() && reminderTime(originalDueAt) == "$date $time")
            originalDueAt
        else LocalDate.parse(date).atTime(LocalTime.parse(time)).atZone(reminderZone).toOffsetDateTime().toString()
        return JSONObject()
            .put("title", title.trim())
            .put("type", type)
            .put("petId", petId.ifBlank { JSONObject.NULL })
            .put("dueAt", dueAt)
            .put("repeatFreq", repeatFreq)
            .put("repeatInterval", if (repeatFreq == "NONE") 1 else repeatInterval.toInt())
            .put("reminderDays", reminderDays.toInt())
            .put("notifyEnabled", notifyEnabled)
            .put("repeatUntil", if (repeatFreq == "NONE" || repeatUntil.isBlank()) JSONObject.NULL else repeatUntil)
            .also {
                // Weekdays are sent only for weekly repeats, filtered to 1..7, de-duplicated and
                // sorted, so {7, 3, 9} becomes [3, 7].
                if (repeatFreq == "WEEKLY") {
                    val weekdays = repeatWeekdays
                        .filter { it in 1..7 }
                        .distinct()
                        .sorted()
                    it.put("repeatWeekdays", JSONArray(weekdays))
                }
            }
    }

    companion object {
        fun fromReminder(r: Reminder, calendarEnabled: Boolean = true): ReminderDraft {
            // The string is split at its first space. If there is no space, the whole string
            // becomes the date and the time falls back to "09:00".
            val due = reminderTime(r.dueAt)
            return ReminderDraft(
                id = r.id,
                title = r.title,
                type = r.type,
                petId = r.petId,
                date = due.substringBefore(' '),
                time = due.substringAfter(' ', "09:00"),
                repeatFreq = r.repeatFreq,
                repeatInterval = r.repeatInterval.toString(),
                reminderDays = r.reminderDays.toString(),
                notifyEnabled = r.notifyEnabled,
                originalDueAt = r.dueAt,
                repeatUntil = r.repeatUntil,
                calendarEnabled = calendarEnabled,
                repeatWeekdays = repeatWeekdaysForEdit(r.repeatFreq, r.repeatWeekdays, r.dueAt)
            )
        }
    }
}
