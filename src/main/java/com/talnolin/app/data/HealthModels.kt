/*
 * Health type labels in display order, plus date formatting in a fixed zone.
 */
package com.talnolin.app.data

import java.time.OffsetDateTime
import java.time.ZoneId

val healthTypes = linkedMapOf(
    "VACCINE" to "疫苗",
    "DEWORMING" to "驱虫",
    "MEDICATION" to "用药",
    "EXAMINATION" to "体检",
    "ILLNESS" to "就诊",
    "SURGERY" to "手术",
    "GENERAL" to "日常",
)

val healthZone: ZoneId = ZoneId.of("Asia/Shanghai")

/**
 * An unparseable value is returned unchanged; a time at 20:00 UTC lands on the next calendar day
 * at UTC+8.
 */
fun healthDate(value: String) = runCatching {
    OffsetDateTime.parse(value).atZoneSameInstant(healthZone).toLocalDate().toString()
}.getOrDefault(value)
