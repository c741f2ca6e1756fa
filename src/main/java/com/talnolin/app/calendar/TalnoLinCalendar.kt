/*
 * Keeps a device calendar in step with an account's reminders, care tasks and health records, with
 * writes tied to a scope string built from the verified identity. UI entry points check scope and
 * permission, bump mutationVersion and launch work on the shared jobs scope, while settings
 * actions run one at a time behind the busy flag and the mutex. rebuild pages through the API,
 * turns each item into a CalendarEvent or nothing, and hands the result to the store and helper
 * classes, rechecking identity and mutationVersion before it commits. Health deletion takes two
 * calls in order: prepareHealthDelete records an unconfirmed cleanup, then healthDeleted confirms
 * the server no longer has the record before removing its event. The top-level functions turn
 * removal counts, review flags and deletion sizes into verdicts, messages and cleanup decisions.
 */
package com.talnolin.app.calendar

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talnolin.app.data.ApiFailure
import com.talnolin.app.data.CareTask
import com.talnolin.app.data.HealthRecord
import com.talnolin.app.data.TalnoLinApi
import com.talnolin.app.data.Reminder
import com.talnolin.app.data.reminderHasEnded
import com.talnolin.app.data.reminderZone
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * One instance holds the UI-facing Compose state and the mutex shared by settings actions, health
 * cleanup and care conversion, so those calendar writes do not interleave.
 */
class TalnoLinCalendar(context: Context, internal val api: TalnoLinApi, private val jobs: CoroutineScope) {
    internal val store = TalnoLinCalendarStore(context)
    internal val mutex = Mutex()
    /**
     * Raised on every local change before the work is launched; rebuild captures it and checks it
     * is unchanged before committing, so a rebuild that overlapped an edit fails instead of
     * writing stale events.
     */
    @Volatile internal var mutationVersion = 0L
    var enabled by mutableStateOf(false); private set
    var busy by mutableStateOf(false); internal set
    var message by mutableStateOf(""); internal set
    var clearCount by mutableStateOf<Int?>(null); internal set
    /**
     * Pairs the scope with the owned rows snapshot taken by previewClear; confirmClear acts only
     * on this exact set, and cancelClear discards it.
     */
    internal var confirmation: Pair<String, Set<CalendarRow>>? = null
    /**
     * Set by previewEmptyCalendarCleanup so that confirming acts on the scope that was previewed,
     * not on whatever identity is current later.
     */
    private var emptyCalendarScope: String? = null
    /**
     * Holds the one scope whose last cleanup delta was not OK; recordCleanupReview sets or clears
     * it, and rebuild drops it when another scope is rebuilt.
     */
    private var cleanupReviewPendingScope: String? = null
    var emptyCalendars by mutableStateOf<List<EmptyTalnoLinCalendar>>(emptyList()); internal set
    var emptyCalendarConfirmation by mutableStateOf<List<EmptyTalnoLinCalendar>?>(null); private set
    /**
     * Filled when a settings action throws CalendarSelectionRequired; selectCalendar or
     * cancelCalendarSelection empties it again.
     */
    internal var calendarSelectionCandidates: List<TalnoLinCalendarCandidate> by mutableStateOf(emptyList())

    /**
     * Runs once at construction, but scanEmptyCalendars does nothing until calendar permission is
     * granted.
     */
    init { scanEmptyCalendars() }
    /**
     * Fire-and-forget launch that bypasses the busy flag and the mutex used by settingsAction.
     */
    fun scanEmptyCalendars() { if (permitted()) jobs.launch { scanEmptyCalendarsBody() } }
    internal suspend fun refreshEmptyCalendars() {
        emptyCalendars = withContext(Dispatchers.IO) { refreshEmptyCalendarsBody() }
    }
    /**
     * Captures both the scope and the empty-calendar list at preview time;
     * confirmEmptyCalendarCleanup needs both to be non-null.
     */
    fun previewEmptyCalendarCleanup() = settingsAction {
        emptyCalendarScope = requireIdentity()
        emptyCalendarConfirmation = withContext(Dispatchers.IO) { refreshEmptyCalendarsBody() }
    }
    fun cancelEmptyCalendarCleanup() { emptyCalendarScope = null; emptyCalendarConfirmation = null }
    fun cancelCalendarSelection() { calendarSelectionCandidates = emptyList() }
    internal fun selectCalendar(candidate: TalnoLinCalendarCandidate) = settingsAction {
        val scope = requireIdentity()
        // error throws IllegalStateException, which settingsAction catches and turns into the
        // generic failure message.
        if (!permitted()) error("Check failed.")
        // The store re-checks that the account scope and permission are unchanged before committing the claim.
        withContext(Dispatchers.IO) { store.claimCalendar(candidate, scope) { if (identity() != scope || !permitted()) error("Check failed.") } }
        // Candidates are cleared only after the claim succeeds, then rebuild runs under the same
        // mutex lock with the newly claimed calendar.
        cancelCalendarSelection()
        rebuild(scope)
    }
    /**
     * Both pending fields are read first and then cleared before launching, so a second tap finds
     * nothing and returns without starting another cleanup.
     */
    fun confirmEmptyCalendarCleanup() {
        val scope = emptyCalendarScope ?: return
        val candidates = emptyCalendarConfirmation ?: return
        cancelEmptyCalendarCleanup()
        settingsAction { runConfirmEmptyCalendarCleanup(scope, candidates) }
    }
    fun permitted() = store.permitted()
    /**
     * With no verified identity every item reports enabled, since there is no scope to look a
     * choice up under.
     */
    fun itemEnabled(kind: String, id: String) = identity()?.let { store.itemEnabled(key(it, kind, id)) } ?: true
    /**
     * True only when calendar sync is switched on for the current scope but system permission is
     * missing.
     */
    fun shouldRequestItemPermission() = identity()?.let { store.enabled(it) && !permitted() } == true
    // Without allowCreate only an event the reminder already has is updated or removed.
    fun saveReminderChoice(identity: String?, reminder: Reminder, enabled: Boolean, allowCreate: Boolean = true) = saveItemChoice(identity, "reminder", reminder.id, enabled) {
        if (allowCreate) reminder(identity, reminder)
        else schedule(identity, true) { scope ->
            if (store.owned(scope).any { it.key == key(scope, "reminder", reminder.id) }) update(scope, "reminder", reminder.id, reminderEvent(scope, reminder))
        }
    }
    fun saveCareChoice(identity: String?, task: CareTask, enabled: Boolean) = saveItemChoice(identity, "care", task.id, enabled) { care(identity, task) }
    /**
     * The choice is stored first and mutationVersion raised before sync runs, so a failure in sync
     * still leaves the per-item choice saved; a null or stale scope fails the check and returns
     * the fallback text instead.
     */
    private fun saveItemChoice(scope: String?, kind: String, id: String, enabled: Boolean, sync: () -> Unit): String = try {
        check(scope != null && identity() == scope)
        store.setItemEnabled(key(scope, kind, id), enabled)
        mutationVersion++
        sync()
        // Permission is read after sync, so the returned warning reflects the state at the end: a
        // switch-off without permission gets one note, an enabled account without permission gets
        // another, and otherwise the result is empty.
        val permitted = permitted()
        if (!permitted && !enabled) "日历同步已关闭，已写入的事件需授权后重新同步才能清理。"
        else if (!permitted && store.enabled(scope)) "未获日历权限，已保留应用内记录。"
        else ""
    } catch (e: Exception) {
        "应用内记录已保存，日历选择未确认，请在编辑中核对。"
    }
    /**
     * Returns null when the API has no verified identity; otherwise the identity pair is folded
     * together with a fixed API base into the scope string used for all keys.
     */
    fun identity(): String? = api.verifiedIdentity()
        ?.let { healthCalendarScope("https://www.talnolin.example/talnolin-api", it.first, it.second) }
    fun resetSettings() {
        cancelClear()
        cancelEmptyCalendarCleanup()
        cancelCalendarSelection()
        message = ""
        refreshSettings()
    }
    /**
     * enabled stays false whenever there is no identity, whatever the store holds.
     */
    fun refreshSettings() { val id = identity(); enabled = id != null && store.enabled(id) }
    fun permissionDenied() { message = "系统日历未授权。应用内提醒仍可使用。" }
    fun changeEnabled(value: Boolean) = settingsAction { runChangeEnabled(value) }
    fun resync() = settingsAction { resyncBody() }
    fun retryHealthCleanup() = settingsAction { retryHealthCleanupBody() }

    /**
     * Must run before the server deletion: it checks the record still belongs to one of the
     * account's pets, then records an unconfirmed cleanup with expectedEvent set from whether a
     * calendar binding exists, and returns false on any exception so the caller can decline to
     * delete.
     */
    suspend fun prepareHealthDelete(scope: String, record: HealthRecord): Boolean = try {
        check(identity() == scope && record.id.isNotBlank() && record.petId.isNotBlank())
        check(api.pets().any { it.id == record.petId })
        val current = try {
            api.healthRecord(record.id)
        } catch (failure: ApiFailure) {
            // Only the server's "record already deleted" answer counts as absent.
            check(failure.status == 404 && failure.code == 40400 && failure.message == "健康记录不存在或已被删除")
            null
        }
        // && binds tighter than ||, so this passes when the record is already gone or when the
        // server copy has the same id and pet.
        check(current == null || current.id == record.id && current.petId == record.petId)
        val key = key(scope, "health", record.id)
        val marker = healthCalendarMarker(scope, record.id)
        val hasBinding = withContext(Dispatchers.IO) { store.hasHealthBinding(scope, key, marker) }
        // Raised before the pending cleanup is written, so a rebuild already in progress fails its
        // version check rather than recreating the event.
        mutationVersion++
        withContext(Dispatchers.IO) { store.recordHealthCleanup(scope, HealthCalendarCleanup(record.id, record.petId, confirmed = false, expectedEvent = hasBinding)) }
        true
    } catch (e: Exception) {
        false
    }

    /**
     * Called after the server deletion; returns an empty string once absence is confirmed and the
     * event is removed, the warning on any other failure, and rethrows cancellation.
     */
    suspend fun healthDeleted(scope: String, record: HealthRecord): String {
        val warning = "健康日历事件待清理，可在系统日历设置中重试。"
        return try {
            mutationVersion++
            check(confirmedHealthAbsent(scope, HealthCalendarCleanup(record.id, record.petId, false)))
            val previous = withContext(Dispatchers.IO) {
                // Reuses the entry written by prepareHealthDelete so its expectedEvent flag
                // survives; without one a fresh unconfirmed entry is built.
                store.healthCleanup(scope).firstOrNull { it.recordId == record.id }
                    ?: HealthCalendarCleanup(record.id, record.petId, false)
            }
            // The cleanup is marked confirmed before the event is removed, so if removal fails,
            // recoverHealthCleanup still sees a confirmed entry to retry.
            store.recordHealthCleanup(scope, previous.copy(confirmed = true))
            mutex.withLock { cleanHealthEvent(scope, record.id) }
            ""
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            warning
        }
    }

    private suspend fun cleanHealthEvent(scope: String, id: String) {
        withContext(Dispatchers.IO) { runCleanHealthEvent(scope, id) }
    }

    // Returns how many pending health cleanups could not be completed.
    internal suspend fun recoverHealthCleanup(scope: String): Int {
        // Each pending entry is resolved separately: absent records get their event cleaned; a
        // confirmed entry whose record the server still returns, an unconfirmed one that is not
        // absent, or any failure counts as remaining. For example three entries, one cleaned, one
        // still on the server and one that hit a network error, return 2.
        check(identity() == scope && permitted())
        val pending = withContext(Dispatchers.IO) { TalnoLinCalendarRecoverHealthCleanupPending(this@TalnoLinCalendar, scope)() }
        var remaining = 0
        for (item in pending) {
            try {
                val absent = confirmedHealthAbsent(scope, item)
                if (item.confirmed && !absent) remaining++
                else if (absent) cleanHealthEvent(scope, item.recordId)
                else remaining++
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                remaining++
            }
        }
        return remaining
    }

    // A record counts as absent only if the server reports it deleted while its pet still belongs to the verified account.
    private suspend fun confirmedHealthAbsent(scope: String, item: HealthCalendarCleanup): Boolean {
        // requireIdentity calls the API first, so a failing call propagates out of this method
        // rather than returning false.
        check(requireIdentity() == scope)
        // Pets are checked before and after the record lookup, so a pet leaving the account during
        // the call yields false; any ApiFailure other than the exact not-found answer also yields
        // false.
        if (api.pets().none { it.id == item.petId }) return false
        try {
            api.healthRecord(item.recordId)
            return false
        } catch (failure: ApiFailure) {
            if (failure.status != 404 || failure.code != 40400 || failure.message != "健康记录不存在或已被删除") return false
        }
        if (requireIdentity() != scope) return false
        return api.pets().any { it.id == item.petId }
    }

    /**
     * Without permission it sets the message and returns early, leaving no confirmation; otherwise
     * clearCount shows how many owned rows would be removed.
     */
    fun previewClear() = settingsAction {
        val scope = requireIdentity()
        if (!permitted()) { message = "系统日历未授权。应用内提醒仍可使用。"; return@settingsAction }
        withContext(Dispatchers.IO) { scope to store.owned(scope) }.let { clearCount = it.second.size; confirmation = it.first to it.second }
    }
    fun cancelClear() { confirmation = null; clearCount = null }
    /**
     * Returns quietly when nothing was previewed; the review-pending flag is read for the
     * previewed scope before cancelClear resets the preview state.
     */
    fun confirmClear() {
        val (scope, rows) = confirmation ?: return
        val previousReviewPending = cleanupReviewPendingScope == scope
        cancelClear()
        settingsAction { runConfirmClear(scope, previousReviewPending, rows) }
    }
    /**
     * The busy flag lets only one action start at a time from the UI, and the mutex also orders it
     * against health and conversion work. CleanupDeltaUnderException ends the action silently,
     * CalendarSelectionRequired publishes candidates, other exceptions are logged with a message
     * chosen by permission, and finally always refreshes enabled and clears busy.
     */
    private fun settingsAction(action: suspend () -> Unit) {
        if (busy) return; busy = true; message = ""
        jobs.launch {
            try { mutex.withLock { action() } } catch (e: CancellationException) { throw e } catch (_: CleanupDeltaUnderException) {
            } catch (e: CalendarSelectionRequired) { calendarSelectionCandidates = e.candidates; message = "请选择要用于当前账号和家庭的栖余日历。"
            } catch (e: Exception) {
                Log.e("TalnoLinCalendar", "Settings action stopped", e)
                message = if (permitted()) "系统日历操作未完成，请重新核对后重试。" else "系统日历未授权或权限已撤销。应用内提醒仍可使用。"
            } finally { refreshSettings(); busy = false }
        }
    }
    /**
     * api.me() runs before identity is read, so a failing call aborts the caller; a null identity
     * fails checkNotNull.
     */
    internal suspend fun requireIdentity(): String { api.me(); return checkNotNull(identity()) }
    /**
     * Every kind, not just health, passes the id through healthCalendarMarker and keeps only its
     * last path segment; blank ids are rejected before any key is built.
     */
    internal fun key(scope: String, kind: String, id: String): String {
        check(id.isNotBlank())
        return "talnolin://calendar/$scope/$kind/${healthCalendarMarker(scope, id).substringAfterLast('/')}"
    }

    /**
     * A blank pet name leaves the title alone; otherwise it becomes "pet · title".
     */
    private fun title(pet: String, title: String) = if (pet.isBlank()) title else "$pet · $title"
    /**
     * The per-item switch goes to itemCalendarEvent together with a lambda, so reminderProjection
     * runs only through that call.
     */
    internal fun reminderEvent(scope: String, record: Reminder): CalendarEvent? = itemCalendarEvent(store.itemEnabled(key(scope, "reminder", record.id))) { reminderProjection(scope, record) }
    private fun reminderProjection(scope: String, record: Reminder): CalendarEvent? {
        // An unknown status throws instead of being treated as terminal.
        check(record.status in setOf("PENDING", "COMPLETED", "CANCELLED"))
        // Only pending reminders whose repeat has not ended become events; completed or cancelled
        // ones map to null, which update treats as a removal.
        if (record.status != "PENDING" || reminderHasEnded(record.repeatUntil)) return null
        if (record.sourceType == "health_record") return null
        val due = OffsetDateTime.parse(record.dueAt)
        // Compares the due date in reminderZone with repeatUntil, so a due time that falls on the
        // day after repeatUntil in that zone yields null even if it is earlier in UTC.
        if (record.repeatUntil.isNotBlank() && due.atZoneSameInstant(reminderZone).toLocalDate().isAfter(LocalDate.parse(record.repeatUntil))) return null
        return CalendarEvent(key(scope, "reminder", record.id), title(record.petName, record.title), due.toInstant().toEpochMilli())
    }
    private fun careEvent(scope: String, record: CareTask): CalendarEvent? = itemCalendarEvent(store.itemEnabled(key(scope, "care", record.id))) { careProjection(scope, record) }
    private fun careProjection(scope: String, record: CareTask): CalendarEvent? {
        check(record.status in setOf("PENDING", "COMPLETED", "CANCELLED"))
        // A pending task with a blank due time gets no event, the same as a completed one.
        return if (record.status == "PENDING" && record.dueAt.isNotBlank()) CalendarEvent(key(scope, "care", record.id), title(record.petName, record.title), OffsetDateTime.parse(record.dueAt).toInstant().toEpochMilli()) else null
    }
    private fun healthEvent(scope: String, record: HealthRecord): CalendarEvent? {
        if (record.nextDueAt.isBlank()) return null
        // A blank pet name is replaced with a fixed placeholder, so health titles always carry a
        // prefix; the start time comes from healthCalendarStart, not from a direct parse.
        return CalendarEvent(key(scope, "health", record.id), title(record.petName.ifBlank { "宠物" }, record.title), healthCalendarStart(record.nextDueAt))
    }
    /**
     * allowDisabled is true so that switching an item off can still remove its event while
     * account-wide sync is off; update returns early in the other cases.
     */
    fun reminder(scope: String?, record: Reminder) = schedule(scope, true) { update(it, "reminder", record.id, reminderEvent(it, record)) }
    /**
     * Expects a JSON object with a "reminder" and an optional "next"; if the completed reminder
     * was switched off and the next one has no stored choice, the next one inherits the off
     * setting. Any parse or store failure only sets a message.
     */
    fun completedReminder(scope: String?, response: Any?) {
        if (scope == null || identity() != scope || response !is JSONObject) return
        try {
            val completed = Reminder.fromJson(response.getJSONObject("reminder"))
            val next = response.optJSONObject("next")?.let { Reminder.fromJson(it) }
            if (next != null && !store.itemEnabled(key(scope, "reminder", completed.id))) {
                val key = key(scope, "reminder", next.id)
                if (store.itemChoice(key) == null) store.setItemEnabled(key, false)
            }
            schedule(scope, false) {
                update(it, "reminder", completed.id, reminderEvent(it, completed))
                next?.let { item -> update(it, "reminder", item.id, reminderEvent(it, item)) }
            }
        } catch (e: Exception) {
            message = "提醒已完成，下一期的日历同步状态待核对。"
        }
    }
    fun care(scope: String?, record: CareTask) = schedule(scope, true) { update(it, "care", record.id, careEvent(it, record)) }
    /**
     * Health writes and deletions pass allowDisabled false, so nothing is scheduled unless
     * account-wide sync is on.
     */
    fun health(scope: String?, record: HealthRecord) = schedule(scope, false) { update(it, "health", record.id, healthEvent(it, record)) }
    fun deleted(scope: String?, kind: String, id: String) = schedule(scope, false) { update(it, kind, id, null) }
    /**
     * Returns false when a conversion for this old key is already pending; otherwise it records
     * one with an empty new key, unconfirmed, until convertedCare confirms it.
     */
    fun beginCareConversion(scope: String, oldId: String): Boolean {
        check(identity() == scope)
        val old = key(scope, "care", oldId)
        if (store.careConversions(scope).containsKey(old)) return false
        mutationVersion++
        store.recordCareConversion(scope, old, "", false, oldId)
        return true
    }
    fun cancelCareConversion(scope: String, oldId: String) {
        check(identity() == scope)
        mutationVersion++
        store.abandonCareConversion(scope, key(scope, "care", oldId))
    }

    /**
     * Confirms with the server that the old task became this reminder, records the confirmed
     * conversion, then under the mutex writes the reminder event and removes the old care rows.
     * When permission is missing, or the item is on but account sync is off, the old event is kept
     * and the warning returned.
     */
    suspend fun convertedCare(scope: String, reminder: Reminder, oldId: String): String {
        var recorded = false
        val warning = "原任务的日历事件待核对，可在系统日历设置中重新同步。"
        return try {
            check(identity() == scope)
            val oldKey = key(scope, "care", oldId)
            val newKey = key(scope, "reminder", reminder.id)
            check(api.confirmedCareTaskConversionReminder(oldId, api.verifiedIdentity()) == reminder.id)
            mutationVersion++
            store.recordCareConversion(scope, oldKey, newKey, true, oldId)
            recorded = true
            val itemEnabled = store.itemEnabled(newKey)
            // Parsed as (itemEnabled && !enabled) || !permitted, so missing permission alone
            // always takes the warning branch.
            if (itemEnabled && !store.enabled(scope) || !permitted()) warning
            else mutex.withLock {
                withContext(Dispatchers.IO) {
                    update(scope, "reminder", reminder.id, reminderEvent(scope, reminder))
                    removeConvertedCare(scope, oldKey) {
                        check(identity() == scope && permitted() && (!itemEnabled || store.enabled(scope)))
                    }
                }
                ""
            }
        } catch (e: CancellationException) {
            // On cancellation the message is set only when the conversion was already recorded,
            // because only then is an old event left waiting.
            if (recorded && identity() == scope) message = warning
            throw e
        } catch (e: Exception) {
            if (identity() == scope) message = warning
            warning
        }
    }

    internal fun removeConvertedCare(scope: String, oldKey: String, valid: () -> Unit) {
        // valid runs before any change and is passed on so the store can re-run it between
        // removals; the conversion record is updated only after the old rows are gone.
        valid()
        store.remove(scope, store.owned(scope).filter { it.key == oldKey }, valid)
        store.recordCareConversion(scope, oldKey, null, false)
    }

    private fun schedule(scope: String?, allowDisabled: Boolean, action: (String) -> Unit) {
        // A null or stale scope, missing permission, or (without allowDisabled) account sync being
        // off drops the request without raising mutationVersion.
        if (scope == null || identity() != scope || !allowDisabled && !store.enabled(scope) || !permitted()) return
        // Raised synchronously before the launch, so a rebuild that already captured the version
        // fails its check instead of overwriting this change.
        mutationVersion++
        jobs.launch { scheduleBody(scope, allowDisabled, action) }
    }
    internal fun ensureSync(scope: String) = check(identity() == scope && store.enabled(scope) && permitted())
    /**
     * Chooses one of three outcomes: upsert when an event exists and the item is on, keep the old
     * event while a care conversion is pending, and otherwise remove the bound rows. For example a
     * reminder switched off with a non-null event is removed.
     */
    internal fun update(scope: String, kind: String, id: String, event: CalendarEvent?) {
        val primaryKey = key(scope, kind, id)
        // Only reminders and care tasks have per-item switches; health items are never treated as
        // switched off.
        val itemSwitchedOff = kind in setOf("reminder", "care") && !store.itemEnabled(primaryKey)
        // With account sync off, only a switched-off item continues, so its old event can still be
        // removed.
        if (!itemSwitchedOff && !store.enabled(scope)) return
        // valid is passed into the store so the identity, permission and sync conditions are
        // rechecked at the moment of each write, not only here.
        fun valid() {
            check(identity() == scope && permitted() && (itemSwitchedOff || store.enabled(scope)))
        }
        valid()
        val markerKey = if (kind == "health") healthCalendarMarker(scope, id) else null
        // A health record with a pending cleanup is left alone, so a late update cannot bring back
        // an event that is about to be deleted.
        if (kind == "health" && store.healthCleanup(scope).any { it.recordId == id }) return
        // For health items the rows bound by marker are included too, so events stored under
        // either key are replaced or removed together.
        val previous = store.owned(scope).filter { it.key == primaryKey || it.key == markerKey }
        when {
            event != null && !itemSwitchedOff -> store.upsert(scope, store.calendar(scope, ::valid), event, previous, ::valid)
            kind == "care" && store.careConversions(scope).containsKey(primaryKey) -> {}
            else -> store.remove(scope, previous, ::valid)
        }
    }

    internal suspend fun rebuild(scope: String) {
        // Must hold at the start; later checks repeat it before each paged load, because the loads
        // can take a while.
        ensureSync(scope)
        // Bindings whose events are gone are dropped first, so they are not counted as owned rows.
        withContext(Dispatchers.IO) { rebuildReconciledCount() }
        // Captured after reconciling and before loading, so any mutation during the loads makes
        // the later checks fail.
        val version = mutationVersion
        val reminders = allPages({ it.id }) { page -> TalnoLinCalendarRebuildReminders(this)(page) }
        val reminderKeys = reminders.mapTo(LinkedHashSet()) { key(scope, "reminder", it.id) }
        val boundReminderKeys = withContext(Dispatchers.IO) { boundReminderKeys(scope) }
        // Bound reminders missing from the listing are re-checked before they count as deleted.
        val confirmedDeletedReminderKeys = if (boundReminderKeys.all { it in reminderKeys }) emptySet() else {
            ensureSync(scope)
            val verificationReminders = allPages({ it.id }) { page -> verificationReminders(page) }
            // The verification pass counts only if identity and version are unchanged since the
            // first snapshot.
            check(requireIdentity() == scope && mutationVersion == version)
            val verifiedReminderKeys = verificationReminders.mapTo(LinkedHashSet()) { key(scope, "reminder", it.id) }
            confirmedMissingReminderKeys(boundReminderKeys, reminderKeys, verifiedReminderKeys)
        }
        val tasks = allPages({ it.id }) { page -> TalnoLinCalendarRebuildTasks(this)(page) }
        val petIds = api.pets().map { it.id }
        // Blank or duplicate pet ids fail here before any health pages are fetched.
        check(petIds.none { it.isBlank() } && petIds.toSet().size == petIds.size)
        val records = ArrayList<HealthRecord>()
        for (petId in petIds) {
            ensureSync(scope)
            val petRecords = allPages({ it.id }) { page -> healthPage(petId, page) }
            check(petRecords.all { it.petId == petId })
            records.addAll(petRecords)
        }
        check(records.map { it.id }.toSet().size == records.size)
        // Items that map to no event drop out of planned, so their bound events count as not
        // desired.
        val planned = reminders.mapNotNull { reminderEvent(scope, it) } + tasks.mapNotNull { careEvent(scope, it) } + records.mapNotNull { healthEvent(scope, it) }
        val events = planned.associateBy { it.key }
        // Maps each health marker key to its primary key, so rows bound under either form are
        // recognised as the same record.
        val healthKeys = records.associate { healthCalendarMarker(scope, it.id) to key(scope, "health", it.id) }
        // Last check before writing: the identity is confirmed again and no mutation may have
        // happened during the loads.
        check(requireIdentity() == scope && mutationVersion == version)
        val pendingScope = cleanupReviewPendingScope
        // Only one scope's pending review is tracked, so a different scope's flag is dropped
        // before this round's previous state is read.
        if (pendingScope != null && pendingScope != scope) cleanupReviewPendingScope = null
        val previousPending = cleanupReviewPendingScope == scope
        Log.i("TalnoLinCalendar", "cleanup count previous result pending=$previousPending scope=$scope")
        // These Ref holders act as out-parameters that the pending-conversions helper fills in and
        // the message lines below read.
        val verified = Ref.IntRef()
        val removed = Ref.IntRef()
        val current = Ref.ObjectRef<Int?>()
        val reviewRequired = Ref.BooleanRef()
        val pendingConversions = withContext(Dispatchers.IO) {
            TalnoLinCalendarRebuildPendingConversions(
                this@TalnoLinCalendar, scope, events, reminders, removed, current, Ref.BooleanRef(), reviewRequired,
                verified, previousPending, version, healthKeys, reminderKeys, confirmedDeletedReminderKeys,
            )()
        }
        refreshEmptyCalendars()
        // The summary is used only when no earlier step set a message; the review note and the
        // pending-conversion note are then appended.
        if (message.isBlank()) message = syncSummary(verified.element, removed.element, current.element)
        message = appendCleanupReviewMessage(message, previousPending, reviewRequired.element)
        if (pendingConversions > 0) message += "另有 $pendingConversions 条转周期任务待核对，原日历事件已保留。"
    }

    /**
     * Returns null on any failure except cancellation, which cleanupDeltaResult then reports as
     * UNAVAILABLE.
     */
    internal fun readProviderEventCount(scope: String, calendar: Long): Int? = try {
        store.providerEventCount(scope, calendar)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("TalnoLinCalendar", "provider count unavailable calendar=$calendar", e)
        null
    }

    // Removes rows and compares the provider's event count before and after.
    internal fun removeAndMeasure(scope: String, calendar: Long, rows: Collection<CalendarRow>, valid: () -> Unit): CleanupRemovalResult {
        // The pre-removal log reports UNAVAILABLE when the count could not be read, and OK
        // otherwise.
        val before = readProviderEventCount(scope, calendar)
        Log.i(
            "TalnoLinCalendar",
            cleanupCountLog("pre", before, 0, null, null, if (before == null) CleanupDeltaVerdict.UNAVAILABLE else CleanupDeltaVerdict.OK)
        )
        val removed = store.remove(scope, rows, valid)
        val after = readProviderEventCount(scope, calendar)
        // The before and after provider counts, together with the number removed, give the
        // expected count and verdict returned to the caller.
        val delta = cleanupDeltaResult(before, removed, after)
        Log.i("TalnoLinCalendar", cleanupCountLog("post", before, removed, after, delta.expected, delta.verdict))
        return CleanupRemovalResult(removed, after, delta)
    }

    internal fun recordCleanupReview(scope: String, delta: CleanupDeltaResult): Boolean {
        // Both OVER and UNAVAILABLE mark the scope for review, not just UNDER.
        val review = delta.verdict != CleanupDeltaVerdict.OK
        cleanupReviewPendingScope = if (review) scope else null
        return review
    }

    internal fun syncSummary(verified: Int, removed: Int, current: Int?) =
        "已同步 $verified 条 · 清理 $removed 条 · ${currentCountLabel(current)}。"

    /**
     * A null count is reported as unknown, covering both a scan limit and a failed query.
     */
    internal fun currentCountLabel(current: Int?) = current?.let { "当前 $it 条" } ?: "当前数量未知（扫描超限或查询失败）"

    /**
     * Collects keys of items that project to no event; health records are judged by a blank
     * nextDueAt, the same condition that makes healthEvent return null.
     */
    private fun terminalKeys(scope: String, reminders: List<Reminder>, tasks: List<CareTask>, records: List<HealthRecord>): Set<String> = buildSet {
        for (reminder in reminders.filter { reminderEvent(scope, it) == null }) add(key(scope, "reminder", reminder.id))
        for (task in tasks.filter { careEvent(scope, it) == null }) add(key(scope, "care", task.id))
        for (record in records.filter { it.nextDueAt.isBlank() }) add(key(scope, "health", record.id))
    }

    internal data class Page<T>(val items: List<T>, val total: Int, val more: Boolean)

    // Loads every page and rejects blank or duplicate ids and totals that change between pages.
    private suspend fun <T> allPages(id: (T) -> String, fetch: suspend (Int) -> Page<T>): List<T> {
        val result = LinkedHashMap<String, T>(); var page = 1; var total: Int? = null
        do {
            val loaded = fetch(page); total = total ?: loaded.total
            check(total == loaded.total)
            loaded.items.forEach { val itemId = id(it); check(itemId.isNotBlank() && result.put(itemId, it) == null) }
            // On the last page the collected count must equal the total exactly; on earlier pages
            // it must stay below it.
            check(result.size <= loaded.total && if (loaded.more) loaded.items.isNotEmpty() && result.size < loaded.total else result.size == loaded.total)
            page++
        } while (loaded.more)
        return result.values.toList()
    }
}

/*
 * Judges a calendar cleanup round from counts, flags and key sets that callers pass in, and keeps
 * no state between calls. The counts before and after a removal give an expected total and a
 * verdict, and an UNDER verdict stops the current round. Review flags add a pending-check note to
 * the user message. The decision function sets how far a planned deletion may go on its own.
 */
fun cleanupDeltaResult(actualBefore: Int?, removed: Int, actualAfter: Int?): CleanupDeltaResult {
    // A negative removal count is a caller error and throws instead of producing a verdict.
    require(removed >= 0)
    // Without both counts no expected value can be formed, so the verdict is UNAVAILABLE with a
    // null expected.
    return if (actualBefore == null || actualAfter == null) {
        CleanupDeltaResult(null, CleanupDeltaVerdict.UNAVAILABLE)
    } else {
        // Example: 20 before and 3 removed expect 17, so an actual 16 gives UNDER and 18 gives
        // OVER.
        val expected = actualBefore - removed
        val verdict = when {
            actualAfter < expected -> CleanupDeltaVerdict.UNDER
            actualAfter > expected -> CleanupDeltaVerdict.OVER
            else -> CleanupDeltaVerdict.OK
        }
        CleanupDeltaResult(expected, verdict)
    }
}

/**
 * For example, bound {a, b, c} with both snapshots {a, b} gives {c}; if the second snapshot is
 * {a}, the result is empty.
 */
fun confirmedMissingReminderKeys(
    boundKeys: Set<String>,
    firstSnapshotKeys: Set<String>,
    verificationSnapshotKeys: Set<String>
): Set<String> = if (firstSnapshotKeys == verificationSnapshotKeys)
    /**
     * A key counts as missing only when both snapshots agree exactly, so any change between them
     * yields an empty set and nothing is acted on.
     */
    boundKeys - firstSnapshotKeys
else
    emptySet()

/**
 * OVER and UNAVAILABLE let the round continue; only a count that fell below the expected one stops
 * it.
 */
fun cleanupDeltaStopsCurrentRound(result: CleanupDeltaResult): Boolean =
    result.verdict == CleanupDeltaVerdict.UNDER

/**
 * For example, "x" with only the previous flag set gives "x" followed by the previous-result note,
 * and a blank message gives the note alone.
 */
fun appendCleanupReviewMessage(
    message: String,
    previousPending: Boolean,
    currentPending: Boolean
): String =
    when {
        !previousPending && !currentPending -> message
        // A pending current result takes precedence over a pending previous one, and a blank
        // message is dropped so the note has no leading space.
        currentPending -> listOf(message, "本次清理结果待核对。")
            .filter { it.isNotBlank() }
            .joinToString(" ")
        else -> listOf(message, "上次清理结果待核对。")
            .filter { it.isNotBlank() }
            .joinToString(" ")
    }

/**
 * Null counts print as "unknown" and the verdict name is lowercased, so pre and post lines have
 * the same shape.
 */
fun cleanupCountLog(
    stage: String,
    before: Int?,
    removed: Int,
    actualAfter: Int?,
    expected: Int?,
    verdict: CleanupDeltaVerdict
): String =
    "cleanup count stage=$stage before=${before ?: "unknown"} removed=$removed " +
        "actualAfter=${actualAfter ?: "unknown"} expected=${expected ?: "unknown"} " +
        "verdict=${verdict.name.lowercase()}"

/**
 * For example, 11 of 100 bindings is blocked by the count cap even though it is under half, and 1
 * of 10 with no desired events still needs confirmation. Zero bindings allows only zero deletions,
 * which gives NOOP.
 */
fun calendarCleanupDecision(
    desiredNonEmpty: Boolean,
    deleteCount: Int,
    bindingCount: Int
): CalendarCleanupDecision {
    // Example: 4 of 6 bindings is over half and blocks, 3 of 10 with desired events asks for
    // confirmation, and 2 of 10 deletes automatically.
    require(deleteCount >= 0 && bindingCount >= 0 && deleteCount <= bindingCount)
    return when {
        deleteCount == 0 -> CalendarCleanupDecision.NOOP
        // Too many deletions, or more than half of the bindings, is never done automatically.
        deleteCount > 10 || (bindingCount > 0 && deleteCount * 2 > bindingCount) ->
            CalendarCleanupDecision.BLOCK
        // When the desired set is empty, even a small deletion needs confirmation.
        !desiredNonEmpty -> CalendarCleanupDecision.CONFIRM
        deleteCount <= 2 -> CalendarCleanupDecision.AUTO_DELETE
        else -> CalendarCleanupDecision.CONFIRM
    }
}
