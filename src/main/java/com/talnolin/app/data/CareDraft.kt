/*
 * Holds a care task form as plain strings, checks it and builds its JSON request body. validate
 * returns error messages keyed by field name in the order they were found, and an empty map means
 * the draft passed. payload cleans each field with cleanCareText, sends JSONObject.NULL for
 * optional fields that are empty, and joins the date and time into a single dueAt value.
 */
package com.talnolin.app.data

import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONObject

data class CareDraft(
    val id: String? = null,
    val title: String = "",
    val description: String = "",
    val petId: String = "",
    val assigneeId: String = "",
    val dueDate: String = "", // YYYY-MM-DD
    val dueTime: String = "12:00", // HH:mm
    val repeatFreq: String = "NONE",
    val repeatInterval: String = "1",
    val reminderType: String = "CUSTOM",
    val repeatUntil: String = "",
    val calendarEnabled: Boolean = true,
    val repeatWeekdays: Set<Int> = emptySet()
) {
    val isRepeating: Boolean get() = repeatFreq != "NONE"
    /**
     * A repeating draft never carries an assignee, so payload sends null for assigneeId.
     */
    val assignmentId: String get() = if (isRepeating) "" else cleanCareText(assigneeId)

    fun validate(): Map<String, String> {
        val errors = LinkedHashMap<String, String>()
        if (title.isBlank()) errors["title"] = "请填写任务标题"
        if (isRepeating && dueDate.isBlank()) errors["dueDate"] = "请选择提醒日期"
        // A date that is given is checked even on one-time tasks, so a month of 13 is reported as
        // an error.
        if (dueDate.isNotBlank()) runCatching { LocalDate.parse(dueDate) }.onFailure { errors["dueDate"] = "请输入有效日期（YYYY-MM-DD）" }
        // The pattern alone accepts "29:00", and LocalTime.parse rejects it. The pattern also
        // needs a two-digit hour, so "9:30" fails.
        if (!dueTime.matches(Regex("[0-2][0-9]:[0-5][0-9]")) || runCatching { LocalTime.parse(dueTime) }.isFailure) errors["dueTime"] = "请输入有效时间（HH:mm）"
        if (repeatFreq !in reminderRepeats) errors["repeatFreq"] = "请选择重复规则"
        // Values outside 1..7 are ignored, so a set of {0, 8} counts as empty.
        if (repeatFreq == "WEEKLY" && repeatWeekdays.none { it in 1..7 }) errors["repeatWeekdays"] = "请至少选择一个提醒日"
        if (repeatFreq == "WEEKLY") {
            repeatWeekdayMismatchLabel(dueDate, repeatWeekdays).takeIf { it.isNotEmpty() }?.let { errors["repeatWeekdayMismatch"] = it }
        }
        if (repeatFreq != "NONE") {
            val interval = repeatInterval.toIntOrNull()
            // Text that is not a number, such as "", fails here, and so do 0 and 366.
            if (interval == null || interval !in 1..365) errors["repeatInterval"] = "间隔须为1～365"
        }
        if (isRepeating && repeatUntil.isNotBlank()) {
            val until = runCatching { LocalDate.parse(repeatUntil) }.getOrNull()
            if (until == null) errors["repeatUntil"] = "请输入有效截止日期"
            else if (dueDate.isNotBlank() && runCatching { !until.isAfter(LocalDate.parse(dueDate)) }.getOrDefault(false)) errors["repeatUntil"] = "截止日期必须晚于首次提醒日期"
        }
        return errors
    }

    fun payload(): JSONObject = JSONObject()
        .put("title", title.trim())
        .put("description", cleanCareText(description).ifBlank { JSONObject.NULL })
        .put("petId", cleanCareText(petId).ifBlank { JSONObject.NULL })
        .put("assigneeId", assignmentId.ifBlank { JSONObject.NULL })
        .apply {
            val date = cleanCareText(dueDate)
            val time = cleanCareText(dueTime).ifBlank { "12:00" }
            // The value is "date time" separated by a space, with a blank time falling back to
            // 12:00. With no date, dueAt is null whatever the time.
            if (date.isNotBlank()) put("dueAt", "$date $time") else put("dueAt", JSONObject.NULL)
        }
}
