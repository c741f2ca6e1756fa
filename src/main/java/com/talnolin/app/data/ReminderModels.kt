/*
 * Builds and checks repeat rules for reminders. Every date is read in one fixed zone, and labels
 * are shown in Chinese. nextRepeatDate is the core: it finds the first occurrence strictly after a
 * due timestamp. The preview functions call it over and over, feeding each result back as the next
 * anchor. The validators and the edit helper share the weekday convention used throughout, which
 * is ISO values 1 (Monday) to 7 (Sunday), with entries outside 1..7 ignored.
 */
package com.talnolin.app.data

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONObject

/**
 * All parsing, formatting and "today" defaults use this zone, so a due date's calendar day does
 * not depend on the device zone.
 */
val reminderZone: ZoneId = ZoneId.of("Asia/Shanghai")

/**
 * Converts an ISO offset timestamp to local time in reminderZone, for example 01:30 UTC becomes
 * 09:30. Any input that fails to parse is returned unchanged rather than throwing.
 */
fun reminderTime(value: String): String = runCatching {
    OffsetDateTime.parse(value).atZoneSameInstant(reminderZone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
}.getOrElse { value }

/**
 * linkedMapOf keeps insertion order, so lists built from these maps show entries in this order.
 * The keys of reminderRepeats also define which freq codes repeatRulesValid accepts.
 */
val reminderTypes = linkedMapOf("VACCINE" to "疫苗", "DEWORMING" to "驱虫", "RECHECK" to "复查", "BATH" to "洗澡", "NAIL" to "剪指甲", "CLEANING" to "清洁", "FEEDING" to "喂食", "DRINK" to "喝水", "GROOMING" to "美容", "BIRTHDAY" to "生日", "CUSTOM" to "自定义")
val reminderRepeats = linkedMapOf("NONE" to "不重复", "DAILY" to "每天", "WEEKLY" to "每周", "MONTHLY" to "每月", "YEARLY" to "每年")
private val weekdayNames = listOf("一", "二", "三", "四", "五", "六", "日")

/**
 * The interval is the step size, but the label shows how many units are skipped in between. For
 * example, WEEKLY with interval 3 and days {3,1} gives "每隔 2 周的周一、三". Interval 1 or less falls
 * back to the plain repeat label. Any unknown freq uses the year unit, or "不重复" when the interval
 * is 1.
 */
fun repeatText(freq: String, interval: Int, weekdays: Collection<Int> = emptyList()): String {
    if (freq == "NONE") return "不重复"
    val unit = when (freq) { "DAILY" -> "天"; "WEEKLY" -> "周"; "MONTHLY" -> "个月"; else -> "年" }
    if (freq == "WEEKLY") {
        val days = weekdays.filter { it in 1..7 }.distinct().sorted()
        if (days.isEmpty()) {
            return if (interval > 1) "每隔 ${interval - 1} 周" else "每周"
        }
        val labels = days.joinToString("、") { weekdayNames[it - 1] }
        val prefix = if (interval > 1) "每隔 ${interval - 1} 周的周" else "每周"
        return "$prefix$labels"
    }
    return if (interval > 1) "每隔 ${interval - 1} $unit" else (reminderRepeats[freq] ?: "不重复")
}

/**
 * Returns an empty string for NONE and for any unrecognised code.
 */
fun repeatIntervalExplanation(freq: String): String = when (freq) {
    "WEEKLY" -> "每隔 N 周 = 中间空 N 整周"
    "YEARLY" -> "每隔 N 年 = 中间空 N 整年"
    "DAILY" -> "每隔 N 天 = 中间空 N 个整天"
    "MONTHLY" -> "每隔 N 个月 = 中间空 N 整月"
    else -> ""
}

/**
 * A warning appears only when at least one valid weekday is selected and the first date's weekday
 * is not among them. An unparseable date gives "", so callers treat it as no mismatch.
 */
fun repeatWeekdayMismatchLabel(date: String, weekdays: Collection<Int>): String {
    val selected = weekdays.filter { it in 1..7 }.toSet()
    val firstWeekday = runCatching { LocalDate.parse(date).dayOfWeek.value }.getOrNull() ?: return ""
    if (selected.isEmpty() || firstWeekday in selected) return ""
    val firstLabel = weekdayNames[firstWeekday - 1]
    return "首次提醒日期是周$firstLabel，不在所选提醒日里，请调整日期或勾上「${firstLabel}」"
}

/**
 * Returns true only when every check passes. It differs from repeatRuleBlockingError in two ways:
 * an unparseable first date fails here, and the interval is checked only when one is passed.
 */
fun repeatRulesValid(
    freq: String,
    weekdays: Collection<Int>,
    date: String,
    repeatUntil: String = "",
    interval: String? = null
): Boolean {
    if (freq == "NONE") return true
    if (freq !in reminderRepeats) return false
    val firstDate = runCatching { LocalDate.parse(date) }.getOrNull() ?: return false
    if (freq == "WEEKLY") {
        if (weekdays.none { it in 1..7 }) return false
        if (repeatWeekdayMismatchLabel(date, weekdays).isNotEmpty()) return false
    }
    interval?.let {
        val value = it.toIntOrNull()
        if (value == null || value !in 1..365) return false
    }
    // The end date must be strictly later than the first date, so the same day is rejected.
    if (repeatUntil.isNotBlank()) {
        val end = runCatching { LocalDate.parse(repeatUntil) }.getOrNull() ?: return false
        if (!end.isAfter(firstDate)) return false
    }
    return true
}

/**
 * A next date 0, 1 or 2 days from today gets a relative word plus MM-dd. Dates further away, or in
 * the past, show the full ISO date.
 */
fun repeatNextPreviewText(
    freq: String,
    interval: Int,
    weekdays: Collection<Int>,
    dueAt: String,
    today: LocalDate = LocalDate.now(reminderZone)
): String {
    val next = nextRepeatDate(freq, interval, weekdays, dueAt) ?: return ""
    val dayLabel = when (ChronoUnit.DAYS.between(today, next)) {
        0L -> "今天"
        1L -> "明天"
        2L -> "后天"
        else -> ""
    }
    val datePart = if (dayLabel.isNotEmpty()) next.format(DateTimeFormatter.ofPattern("MM-dd")) else next.toString()
    val weekdayPart = "周${weekdayNames[next.dayOfWeek.value - 1]}"
    return if (dayLabel.isNotEmpty()) {
        "下次：$dayLabel（$datePart $weekdayPart）"
    } else {
        "下次：$datePart（$weekdayPart）"
    }
}

/**
 * Produces text only for WEEKLY rules with at least two distinct valid days, and only when the
 * next occurrence is 0 to 14 days from today.
 */
fun repeatFollowingPreviewText(
    freq: String,
    interval: Int,
    weekdays: Collection<Int>,
    dueAt: String,
    today: LocalDate = LocalDate.now(reminderZone)
): String {
    val days = weekdays.filter { it in 1..7 }.distinct().sorted()
    if (freq != "WEEKLY" || days.size < 2) return ""
    var cursor = nextRepeatDate(freq, interval, days, dueAt) ?: return ""
    val gap = ChronoUnit.DAYS.between(today, cursor)
    if (gap !in 0..14) return ""
    val following = mutableListOf<LocalDate>()
    repeat(2) {
        // Each step re-anchors at 09:00 in reminderZone so that nextRepeatDate reads back the same
        // local day and moves strictly past it.
        val anchor = cursor.atTime(9, 0).atZone(reminderZone).toOffsetDateTime().toString()
        // If no date is found, only this iteration is skipped and the cursor keeps its old value.
        cursor = nextRepeatDate(freq, interval, days, anchor) ?: return@repeat
        following.add(cursor)
    }
    if (following.isEmpty()) return ""
    val labels = following.joinToString("、") {
        "${it.format(DateTimeFormatter.ofPattern("MM-dd"))}（周${weekdayNames[it.dayOfWeek.value - 1]}）"
    }
    return "之后：$labels"
}

/**
 * Holds three display lines: the rule label, the next occurrence, and up to two occurrences after
 * it.
 */
data class RepeatRulePreviewLines(
    val template: String,
    val next: String,
    val following: String
)

/**
 * This version, unlike the separate preview functions, accepts a date-only dueAt, respects
 * repeatUntil, and keeps the due time of day when stepping forward. Empty weekly selections and
 * unparseable dates return placeholder lines early.
 */
fun repeatRulePreviewLines(
    freq: String,
    interval: Int,
    weekdays: Collection<Int>,
    dueAt: String,
    repeatUntil: String = "",
    today: LocalDate = LocalDate.now(reminderZone)
): RepeatRulePreviewLines {
    if (freq == "NONE") {
        return RepeatRulePreviewLines("不重复", "不重复", "暂无")
    }
    val template = repeatText(freq, interval, weekdays)
    val days = weekdays.filter { it in 1..7 }.distinct().sorted()
    if (freq == "WEEKLY" && days.isEmpty()) {
        return RepeatRulePreviewLines(template, "请选择提醒日", "—")
    }
    /**
     * A full offset timestamp is tried first. Failing that, the first 10 characters are read as a
     * date at 09:00.
     */
    val base: ZonedDateTime = runCatching {
        OffsetDateTime.parse(dueAt).atZoneSameInstant(reminderZone)
    }.recoverCatching {
        LocalDate.parse(dueAt.take(10)).atTime(9, 0).atZone(reminderZone)
    }.getOrNull() ?: return RepeatRulePreviewLines(template, "请先选择首次提醒日期", "—")
    val end = runCatching { LocalDate.parse(repeatUntil) }.getOrNull()
    /**
     * If the first occurrence already falls after repeatUntil, both the next line and the
     * following line show "暂无".
     */
    var cursor = nextRepeatDate(freq, interval, days, base.toOffsetDateTime().toString())
        ?: return RepeatRulePreviewLines(template, "暂无", "暂无")
    if (end != null && cursor.isAfter(end)) {
        return RepeatRulePreviewLines(template, "暂无", "暂无")
    }
    /**
     * The same base is passed in, so this label describes the same date as cursor. Only the prefix
     * is stripped.
     */
    val next = repeatNextPreviewText(
        freq, interval, days, base.toOffsetDateTime().toString(), today
    ).removePrefix("下次：").ifBlank { "暂无" }
    val gap = ChronoUnit.DAYS.between(today, cursor)
    /**
     * Weekly rules list later dates only when the next one is within two weeks. Other frequencies
     * always list them.
     */
    val following = if (freq != "WEEKLY" || gap in 0..14) {
        val items = mutableListOf<LocalDate>()
        repeat(2) {
            val anchor = cursor.atTime(base.toLocalTime())
                .atZone(reminderZone)
                .toOffsetDateTime()
                .toString()
            cursor = nextRepeatDate(freq, interval, days, anchor) ?: return@repeat
            // Once an occurrence passes the end date, the cursor is already beyond it, so the
            // remaining iteration adds nothing either.
            if (end != null && cursor.isAfter(end)) return@repeat
            items.add(cursor)
        }
        items
    } else {
        emptyList()
    }
    val followingText = if (following.isEmpty()) "暂无" else following.joinToString("、") {
        "${it.format(DateTimeFormatter.ofPattern("MM-dd"))}（周${weekdayNames[it.dayOfWeek.value - 1]}）"
    }
    return RepeatRulePreviewLines(template, next, followingText)
}

/**
 * Returns the first failing message in the order the checks appear, or "" when nothing blocks
 * saving. An unparseable first date is not itself an error here; it only skips the end-date
 * comparison.
 */
fun repeatRuleBlockingError(
    freq: String,
    weekdays: Collection<Int>,
    date: String,
    repeatUntil: String,
    interval: String
): String {
    if (freq == "WEEKLY" && weekdays.none { it in 1..7 }) {
        return "请至少选择一个提醒日"
    }
    if (freq == "WEEKLY" && date.isNotBlank()) {
        val mismatch = repeatWeekdayMismatchLabel(date, weekdays)
        if (mismatch.isNotBlank()) return mismatch
    }
    // Every repeating frequency needs an interval of 1 to 365 parsed from text. NONE skips this
    // check.
    if (freq != "NONE") {
        val value = interval.toIntOrNull()
        if (value == null || value !in 1..365) {
            return "间隔须为1～365"
        }
    }
    if (freq != "NONE" && repeatUntil.isNotBlank()) {
        val end = runCatching { LocalDate.parse(repeatUntil) }.getOrNull()
            ?: return "请输入有效截止日期"
        val start = runCatching { LocalDate.parse(date) }.getOrNull()
        if (start != null && !end.isAfter(start)) {
            return "截止日期必须晚于首次提醒日期"
        }
    }
    return ""
}

/**
 * Only WEEKLY yields days. Saved valid days are returned sorted. When none are saved, the due
 * date's weekday is preselected, and an unparseable dueAt gives an empty set.
 */
fun repeatWeekdaysForEdit(freq: String, weekdays: Collection<Int>, dueAt: String): Set<Int> {
    if (freq != "WEEKLY") return emptySet()
    val validWeekdays = weekdays.filter { it in 1..7 }.toSortedSet()
    if (validWeekdays.isNotEmpty()) return validWeekdays
    val day = runCatching {
        OffsetDateTime.parse(dueAt).atZoneSameInstant(reminderZone).toLocalDate()
    }.recoverCatching { LocalDate.parse(dueAt.take(10)) }.getOrNull()
    return day?.let { setOf(it.dayOfWeek.value) } ?: emptySet()
}

/**
 * The result is always after the base day. Intervals below 1 count as 1. YEARLY uses plusMonths,
 * which clamps to the last day of the month, so Feb 29 becomes Feb 28. NONE and unknown codes
 * return null.
 */
fun nextRepeatDate(freq: String, interval: Int, weekdays: Collection<Int>, dueAt: String): LocalDate? {
    val base = runCatching { OffsetDateTime.parse(dueAt).atZoneSameInstant(reminderZone).toLocalDate() }.recoverCatching { LocalDate.parse(dueAt.take(10)) }.getOrNull() ?: return null
    return when (freq) {
        "DAILY" -> base.plusDays(interval.coerceAtLeast(1).toLong())
        "MONTHLY" -> base.plusMonths(interval.coerceAtLeast(1).toLong())
        "YEARLY" -> base.plusMonths(interval.coerceAtLeast(1).toLong() * 12)
        "WEEKLY" -> {
            // With no valid weekday selected, the base date's own weekday is used.
            val days = weekdays.filter { it in 1..7 }.toSet().ifEmpty { setOf(base.dayOfWeek.value) }
            val gap = interval.coerceAtLeast(1)
            // Weeks are counted from the Monday of the base's week, which is week 0. Only weeks
            // that are multiples of gap qualify. For example, with base on a Wednesday, gap 2 and
            // days {1,3}, week 1 is skipped and the result is the Monday of week 2, 12 days later.
            // The gap*7+7 day window always reaches that week.
            val weekStart = base.minusDays((base.dayOfWeek.value - 1).toLong())
            // First selected weekday after the base date that falls in a week matching the interval
            (1..(gap * 7 + 7)).asSequence()
                .map { base.plusDays(it.toLong()) }
                .firstOrNull { candidate ->
                    val otherWeekday = ((candidate.dayOfWeek.value - base.dayOfWeek.value) + 7) % 7 > 0
                    val weeksAhead = (candidate.toEpochDay() - weekStart.toEpochDay()) / 7
                    candidate.dayOfWeek.value in days &&
                        weeksAhead % gap == 0L &&
                        (otherWeekday || candidate.isAfter(base))
                }
        }
        else -> null
    }
}

/**
 * A reminder has ended only when today is strictly after repeatUntil, so the end day itself still
 * counts as active. A blank or unparseable value never counts as ended.
 */
fun reminderHasEnded(repeatUntil: String, today: LocalDate = LocalDate.now(reminderZone)): Boolean {
    if (repeatUntil.isBlank()) return false
    return runCatching { today.isAfter(LocalDate.parse(repeatUntil)) }.getOrDefault(false)
}

/**
 * Removes only PENDING records whose repeat end has passed. Records with any other status are
 * kept.
 */
fun activePendingReminders(records: List<Reminder>, today: LocalDate = LocalDate.now(reminderZone)) =
    records.filterNot { it.status == "PENDING" && reminderHasEnded(it.repeatUntil, today) }
