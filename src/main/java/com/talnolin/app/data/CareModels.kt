/*
 * Cleans text taken from JSON and splits a stored due timestamp into a local date and an HH:mm
 * time for editing. careEditDueFields cleans its input first. Then careDueText and careDueTime
 * each parse it as an offset timestamp converted to financeZone, and slice the raw text when
 * parsing fails.
 */
package com.talnolin.app.data

import java.time.OffsetDateTime
import org.json.JSONObject

internal fun JSONObject.careText(key: String): String = if (isNull(key)) "" else cleanCareText(optString(key))

// Trims the value and maps the literal strings "null" and "undefined" to empty.
fun cleanCareText(value: String): String {
    val text = value.trim()
    return if (text.equals("null", ignoreCase = true) || text.equals("undefined", ignoreCase = true)) "" else text
}

fun careEditDueFields(raw: String): Pair<String, String> {
    // Blank input, or the literal "null", gives an empty date with a 12:00 time.
    val source = cleanCareText(raw).takeIf { it.isNotBlank() } ?: return "" to "12:00"
    val date = cleanCareText(careDueText(source))
    val time = cleanCareText(careDueTime(source)).ifBlank { "12:00" }
    return date to time
}

/**
 * When parsing fails, the first ten characters are used as the date.
 */
fun careDueText(raw: String): String = runCatching {
    OffsetDateTime.parse(raw).atZoneSameInstant(financeZone).toLocalDate().toString()
}.getOrDefault(raw.take(10))

fun careDueTime(raw: String): String = runCatching {
    OffsetDateTime.parse(raw).atZoneSameInstant(financeZone).toLocalTime().toString().take(5)
}.getOrDefault(raw.substringAfter('T', "").take(5).ifBlank { "12:00" })

/** True when an existing one-time task has been given repeat rules. */
fun shouldReplaceCareTaskWithReminder(taskId: String?, originalRepeatFreq: String, isRepeating: Boolean): Boolean =
    taskId != null && originalRepeatFreq == "NONE" && isRepeating
