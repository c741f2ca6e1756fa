/*
 * Defines the feeding time zone and code-to-label maps whose insertion order gives display order.
 * It also holds JSON readers that map JSON null to "" or null. The date and time helpers split an
 * offset timestamp into local date and HH:mm in foodZone, and merge them back.
 */
package com.talnolin.app.data

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

val foodZone: ZoneId = ZoneId.of("Asia/Shanghai")
val foodTypes = linkedMapOf("MAIN" to "主粮", "CANNED" to "罐头", "SNACK" to "零食", "SUPPLEMENT" to "营养品", "OTHER" to "其他")
val foodUnits = linkedMapOf("g" to "克", "can" to "罐", "piece" to "个", "serving" to "份", "bowl" to "碗")

internal fun JSONObject.text(key: String): String = if (isNull(key)) "" else optString(key)
/**
 * NaN or infinite values, including optDouble's default for non-numbers, come back as null.
 */
internal fun JSONObject.amount(key: String): Double? = if (isNull(key)) null else optDouble(key).takeIf { it.isFinite() }
/**
 * Converts to foodZone first, so 20:00 at +00:00 lands on the next local day at +08:00.
 */
fun foodDate(value: String): String = runCatching {
    OffsetDateTime.parse(value).atZoneSameInstant(foodZone).toLocalDate().toString()
}.getOrElse { value.take(10) }
/**
 * An unparseable value gives "", which mergeLocalDateTime then replaces with the current minute.
 */
fun foodTime(value: String): String = runCatching {
    OffsetDateTime.parse(value).atZoneSameInstant(foodZone).toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"))
}.getOrDefault("")

// Unparseable date or time parts fall back to the current date or minute.
internal fun mergeLocalDateTime(date: String, time: String): String {
    val localDate = runCatching { LocalDate.parse(date) }.getOrElse { LocalDate.now(foodZone) }
    val localTime = runCatching { LocalTime.parse(time) }.getOrElse { LocalTime.now(foodZone).truncatedTo(java.time.temporal.ChronoUnit.MINUTES) }
    // Output carries foodZone's offset, such as +08:00.
    return LocalDateTime.of(localDate, localTime).atZone(foodZone).toOffsetDateTime().toString()
}
