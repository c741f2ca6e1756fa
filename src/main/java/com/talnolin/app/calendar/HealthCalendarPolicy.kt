/*
 * Decides how health records map to calendar events. It normalizes categories, and hashes a
 * per-user scope and a per-record marker with SHA-256. It chooses upsert, delete or nothing, and
 * decides when a missing record's event may go. It computes a 09:00 Shanghai start time.
 */
package com.talnolin.app.calendar

import java.security.MessageDigest
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

private val healthCategories = setOf(
    "VACCINE", "DEWORMING", "MEDICATION", "EXAMINATION", "ILLNESS", "SURGERY", "GENERAL",
)

// 不支持的来源或分类统一降为通用保养。
fun healthCreationType(origin: String, activeType: String): String =
    activeType.takeIf { origin == "health" && it in healthCategories } ?: "GENERAL"

/**
 * Returns null if either id is blank; trailing slashes are trimmed first, so "x/" and "x" yield
 * the same scope.
 */
fun healthCalendarScope(backend: String, userId: String, familyId: String): String? =
    if (userId.isBlank() || familyId.isBlank()) null
    else digest(listOf(backend.trimEnd('/'), userId, familyId).joinToString("\u0000"))

// marker 只包含 scope 与记录 ID 的不可逆摘要。
fun healthCalendarMarker(scope: String, recordId: String): String =
    "talnolin://health/${digest("$scope\u0000$recordId")}"

/**
 * Lowercase hex of SHA-256 over UTF-8 bytes, always 64 characters.
 */
private fun digest(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

fun healthCalendarAction(enabled: Boolean, dueAt: String, hasMapping: Boolean): HealthCalendarAction =
    when {
        // An enabled record with a due date upserts even without a mapping; otherwise only an
        // existing mapping is deleted.
        enabled && dueAt.isNotBlank() -> HealthCalendarAction.UPSERT
        hasMapping -> HealthCalendarAction.DELETE
        else -> HealthCalendarAction.NONE
    }

// 只有列表完整时，缺失的记录才判定为已删除并清理事件；否则等待。
fun healthCalendarDeletionResolution(
    recordFound: Boolean,
    completeList: Boolean,
): HealthCalendarDeletionResolution =
    when {
        recordFound -> HealthCalendarDeletionResolution.RETAIN_EVENT
        completeList -> HealthCalendarDeletionResolution.REMOVE_EVENT
        else -> HealthCalendarDeletionResolution.WAIT
    }

// 统一用固定的 IANA 时区换算，不使用设备默认时区；无法按带偏移时间解析时按纯日期处理。
fun healthCalendarStart(dueAt: String): Long {
    val zone = ZoneId.of("Asia/Shanghai")
    // An instant at 23:00 UTC falls on the next day in Shanghai; if offset parsing fails,
    // LocalDate.parse throws on invalid input.
    val date = runCatching { OffsetDateTime.parse(dueAt).atZoneSameInstant(zone).toLocalDate() }
        .getOrElse { LocalDate.parse(dueAt) }
    return date.atTime(9, 0).atZone(zone).toInstant().toEpochMilli()
}
