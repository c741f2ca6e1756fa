/*
 * Runs one calendar rebuild pass for a single scope. It upserts the desired events, removes care
 * items whose conversion marker proves the work is done, and then sorts the leftover owned rows
 * into residue. calendarCleanupDecision then picks one of four outcomes: nothing to do,
 * auto-delete, ask for confirmation, or block. Results reach the caller through the shared Ref
 * cells and through message, confirmation and clearCount on the calendar. The ensureSync check
 * runs again before each store stage through valid.
 */
package com.talnolin.app.calendar

import android.util.Log
import com.talnolin.app.data.Reminder
import kotlin.jvm.internal.Ref

/**
 * The Ref parameters are output cells that the caller reads afterwards, including when
 * CleanupDeltaUnderException escapes.
 */
internal class TalnoLinCalendarRebuildPendingConversions(
    private val calendar: TalnoLinCalendar,
    private val scope: String,
    private val desired: Map<String, CalendarEvent>,
    private val reminders: List<Reminder>,
    private val cleanedCount: Ref.IntRef,
    private val currentCount: Ref.ObjectRef<Int?>,
    private val currentCountSampled: Ref.BooleanRef,
    private val currentRoundReviewPending: Ref.BooleanRef,
    private val verifiedCount: Ref.IntRef,
    private val previousReviewPending: Boolean,
    private val version: Long,
    private val confirmedLegacy: Map<String, String>,
    private val reminderSnapshotKeys: Set<String>,
    private val confirmedDeletedReminderKeys: Set<String>
) {
    operator fun invoke(): Int {
        // The check is wrapped as a lambda so that store calls can take it as a parameter, and
        // this method can run it again between stages.
        val valid: () -> Unit = { calendar.ensureSync(scope) }
        valid()
        val rows = calendar.store.owned(scope)
        val cleanupKeys = calendar.store.healthCleanup(scope).map { calendar.key(scope, "health", it.recordId) }.toSet()
        val calendarId = calendar.store.calendar(scope, valid)
        // Legacy keys are mapped through confirmedLegacy. An event whose row still carries an old
        // key then updates that row instead of getting a second one.
        val rowsByCurrentKey = rows.groupBy { confirmedLegacy[it.key] ?: it.key }
        // Events that are queued for health cleanup are neither written here nor verified later.
        val events = desired.values.filter { it.key !in cleanupKeys }
        events.forEach { event ->
            calendar.store.upsert(scope, calendarId, event, rowsByCurrentKey[event.key].orEmpty(), valid)
        }
        val convertedMap = calendar.store.careConversions(scope)
            .filterKeys { it.startsWith("talnolin://calendar/$scope/care/") }
        val currentReminderKeys = reminders.map { calendar.key(scope, "reminder", it.id) }.toSet()
        val committedProofs = convertedMap.mapNotNull { (careId, marker) ->
            val parts = marker.split(":", limit = 3)
            val targetKey = parts.getOrNull(2) ?: return@mapNotNull null
            when {
                parts.size != 3 || parts[0] != "verified" || parts[1].isBlank() ||
                    careId != calendar.key(scope, "care", parts[1]) ||
                    targetKey !in currentReminderKeys ->
                    null
                // If the target is not desired but is still enabled in the store, the care item is
                // kept.
                targetKey !in desired && calendar.store.itemEnabled(targetKey) -> null
                else -> careId to marker
            }
        }.toMap()
        committedProofs.keys.forEach { careId ->
            valid()
            // Conversion removal happens before the residue is computed. A failing check here
            // stops the pass before any cleanup.
            calendar.removeConvertedCare(scope, careId, valid)
        }
        // Rows whose current key is desired or pending cleanup never count as residue, and neither
        // do rows that carry any conversion marker. Other rows count, except reminder rows, which
        // count only when their key is in the snapshot or confirmed deleted.
        val residue = rows.filter { row ->
            val currentKey = confirmedLegacy[row.key] ?: row.key
            if (currentKey in desired || currentKey in cleanupKeys || row.key in convertedMap) return@filter false
            if (!currentKey.startsWith("talnolin://calendar/$scope/reminder/")) return@filter true
            currentKey in reminderSnapshotKeys || currentKey in confirmedDeletedReminderKeys
        }
        val bindings = rows.count { row ->
            val currentKey = confirmedLegacy[row.key] ?: row.key
            currentKey !in desired && (currentKey in cleanupKeys || row.key in convertedMap)
        }
        // The decision is based on whether anything is desired, the residue size and the total
        // number of owned rows.
        val decision = calendarCleanupDecision(desired.isNotEmpty(), residue.size, rows.size)
        when (decision) {
            CalendarCleanupDecision.NOOP -> {
                calendar.confirmation = null
                calendar.clearCount = null
            }
            CalendarCleanupDecision.AUTO_DELETE -> {
                valid()
                val deleted = calendar.removeAndMeasure(scope, calendarId, residue, valid)
                cleanedCount.element = deleted.removed
                currentCount.element = deleted.actualAfter
                currentCountSampled.element = true
                // The review flag is stored before the stop check, so the caller sees it even if
                // the exception is thrown.
                val reviewPending = calendar.recordCleanupReview(scope, deleted.delta)
                currentRoundReviewPending.element = reviewPending
                Log.i("TalnoLinCalendar", "confirmed cleanup candidate removed=${deleted.removed}")
                // When the delta stops the round, the summary is written first and then the
                // exception skips verification and the closing log.
                if (cleanupDeltaStopsCurrentRound(deleted.delta)) {
                    verifiedCount.element = events.size
                    calendar.message = appendCleanupReviewMessage(
                        calendar.syncSummary(verifiedCount.element, cleanedCount.element, currentCount.element),
                        previousReviewPending,
                        reviewPending
                    )
                    calendar.clearCount = null
                    calendar.confirmation = null
                    Log.w("TalnoLinCalendar", "cleanup delta under; stopping current rebuild")
                    throw CleanupDeltaUnderException()
                }
                calendar.clearCount = null
                calendar.confirmation = null
            }
            CalendarCleanupDecision.CONFIRM -> {
                // Records the scope together with the exact residue set, and leaves the rows in
                // place until confirmation.
                calendar.confirmation = scope to residue.toSet()
                calendar.clearCount = residue.size
                calendar.message = "检测到 ${residue.size} 条历史残留，确认后清理。"
                Log.i("TalnoLinCalendar", "historical residue requires confirmation count=${residue.size} bindings=${rows.size}")
            }
            CalendarCleanupDecision.BLOCK -> {
                calendar.message = "检测到疑似上下文异常，已保留 ${residue.size} 条历史残留，待核对。"
                Log.i("TalnoLinCalendar", "suspected identity/family context anomaly; cleanup blocked count=${residue.size} bindings=${rows.size}")
            }
            else -> {
                // In this fallback, pending confirmation is set only when nothing is desired and
                // residue exists. Otherwise the message only reports that there is nothing to
                // clean.
                calendar.message = if (desired.isEmpty() && residue.size > 0) {
                    "检测到 ${residue.size} 条历史残留，已保留，确认后清理。"
                } else {
                    "未发现可清理的历史残留。"
                }
                if (desired.isEmpty() && residue.size > 0) {
                    calendar.confirmation = scope to residue.toSet()
                    calendar.clearCount = residue.size
                }
                Log.i("TalnoLinCalendar", "cleanup requires confirmation desired=${desired.size} count=${residue.size}")
            }
        }
        valid()
        if (
            decision == CalendarCleanupDecision.AUTO_DELETE ||
            decision == CalendarCleanupDecision.NOOP
        ) {
            // 只有自动清理或无残留时才校验事件，其余情况等待用户确认。
            calendar.store.verifyEvents(scope, calendarId, events)
        }
        valid()
        verifiedCount.element = events.size
        // The provider is queried only if auto-delete has not already sampled the count.
        if (!currentCountSampled.element) currentCount.element = calendar.readProviderEventCount(scope, calendarId)
        if (
            decision == CalendarCleanupDecision.AUTO_DELETE ||
            decision == CalendarCleanupDecision.NOOP
        ) {
            Log.i("TalnoLinCalendar", "Rebuild verified calendar=$calendarId desired=${verifiedCount.element} cleaned=${cleanedCount.element} actual=${currentCount.element ?: "unknown"} versionChanged=${calendar.mutationVersion != version}")
        } else {
            Log.i("TalnoLinCalendar", "Rebuild retained calendar=$calendarId desired=${verifiedCount.element} residue=${residue.size} actual=${currentCount.element ?: "unknown"} versionChanged=${calendar.mutationVersion != version}")
        }
        // Returns the number of scope markers that were not accepted. For example, 5 markers with
        // 3 valid proofs returns 2.
        return convertedMap.size - committedProofs.size
    }
}
