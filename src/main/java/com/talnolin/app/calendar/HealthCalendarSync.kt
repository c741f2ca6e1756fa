/*
 * Mirrors health records as events in the device's system calendar. For each scope and record, a
 * JSON link is kept in private shared preferences holding the event id, calendar id, an enabled
 * flag and the scope. sync chooses between nothing, delete and upsert; an upsert writes the link
 * around one provider batch that writes the event, replaces its alert reminder and deletes the
 * record's other events. Removal first marks the link disabled, so retryCleanup can finish
 * deletions that failed or lacked permission. prepareDelete, pendingDeletes and resolveDelete keep
 * a pending-delete flag inside that same link until the caller decides.
 */
package com.talnolin.app.calendar

import android.Manifest
import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import com.talnolin.app.data.HealthRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class HealthCalendarSync(context: Context) {
    private val app = context.applicationContext
    private val resolver = app.contentResolver
    /**
     * Each entry is keyed by a record's marker and holds a JSON link; scans over all entries skip
     * values that do not parse as JSON.
     */
    private val preferences = app.getSharedPreferences("health_calendar_v1", Context.MODE_PRIVATE)
    private val store = TalnoLinCalendarStore(app)
    fun hasPermission() =
        app.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
            app.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED

    /**
     * The same string is both the preferences key and, when the store supports custom columns, the
     * CUSTOM_APP_URI stamped on events, which is how ownedEvents finds them.
     */
    private fun key(scope: String, recordId: String) = healthCalendarMarker(scope, recordId)

    /**
     * Returns null for a null scope or id, a missing entry, or JSON lacking "event" or "calendar",
     * since getLong throws and runCatching turns that into null; links without "enabled" count as
     * enabled.
     */
    fun link(scope: String?, recordId: String?): HealthCalendarLink? = runCatching {
        if (scope == null || recordId == null) return null
        val raw = preferences.getString(key(scope, recordId), null) ?: return null
        val json = JSONObject(raw)
        HealthCalendarLink(
            json.getLong("calendar"),
            json.getLong("event"),
            json.optBoolean("enabled", true)
        )
    }.getOrNull()

    /**
     * Lists only visible calendars the app can at least contribute to, primary first, then by
     * name; without permission or with a null cursor the list is empty.
     */
    suspend fun calendars(): List<HealthCalendarChoice> = withContext(Dispatchers.IO) {
        if (!hasPermission()) return@withContext emptyList()
        mutableListOf<HealthCalendarChoice>().also { list ->
            resolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME),
                "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ? AND ${CalendarContract.Calendars.VISIBLE} = ?",
                arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString(), "1"),
                "${CalendarContract.Calendars.IS_PRIMARY} DESC, ${CalendarContract.Calendars.CALENDAR_DISPLAY_NAME} ASC"
            )?.use {
                while (it.moveToNext()) {
                    val id = it.getLong(0)
                    val name = it.getString(1).orEmpty().ifBlank { "日历" }
                    list += HealthCalendarChoice(id, name)
                }
            }
        }
    }

    /**
     * Returns a user-facing status string, where an empty string means there is nothing to report.
     * A null scope only produces a message if the caller wanted a calendar or had one selected.
     */
    suspend fun sync(scope: String?, record: HealthRecord, enabled: Boolean, calendarId: Long?) = withContext(Dispatchers.IO) {
        if (scope == null) {
            return@withContext if (enabled || calendarId != null) {
                "无法确认本机日历归属，同步或清理待完成，请重新进入记录后重试"
            } else ""
        }
        val link = link(scope, record.id)
        when (healthCalendarAction(enabled, record.nextDueAt, link != null)) {
            HealthCalendarAction.NONE -> ""
            HealthCalendarAction.DELETE -> removeNow(scope, record.id)
            HealthCalendarAction.UPSERT -> runCatching {
                if (!hasPermission()) return@withContext "未授权系统日历，健康记录已保留，可编辑后重试同步"
                // This re-queries writable calendars, so a null calendarId, or one that is hidden
                // or read-only, ends here with a message.
                val calendar = calendars().firstOrNull { it.id == calendarId }
                    ?: return@withContext "没有可用的所选日历，请编辑记录重新选择"
                val marker = key(scope, record.id)
                val owned = ownedEvents(marker)
                // Reuse the linked event (or the first owned one) only if it already lives in the chosen calendar.
                val eventId = (owned.firstOrNull { it.first == link?.eventId } ?: owned.firstOrNull())
                    ?.takeIf { it.second == calendar.id }?.first
                // With custom columns, the link is committed before the batch, with event -1 on
                // insert, and a failed commit throws before the provider is touched. Without
                // custom columns, the check passes and nothing is written yet.
                check(!store.supportsCustomColumns || preferences.edit()
                    .putString(marker, JSONObject()
                        .put("event", eventId ?: -1L)
                        .put("calendar", calendar.id)
                        .put("enabled", true)
                        .put("scope", scope)
                        .toString())
                    .commit())
                val values = ContentValues().apply {
                    put(CalendarContract.Events.CALENDAR_ID, calendar.id)
                    put(CalendarContract.Events.TITLE, "${record.petName.ifBlank { "宠物" }} · ${record.title}")
                    put(CalendarContract.Events.DESCRIPTION, "栖侣${record.typeText}照护提醒")
                    put(CalendarContract.Events.DTSTART, healthCalendarStart(record.nextDueAt))
                    // The event lasts 30 minutes: 30 × 60,000 = 1,800,000 ms after the start.
                    put(CalendarContract.Events.DTEND, healthCalendarStart(record.nextDueAt) + 30 * 60_000L)
                    put(CalendarContract.Events.EVENT_TIMEZONE, "Asia/Shanghai")
                    if (store.supportsCustomColumns) {
                        put(CalendarContract.Events.CUSTOM_APP_PACKAGE, app.packageName)
                        // Tagging the event with the marker lets ownedEvents find it by query even
                        // if the stored link is lost.
                        put(CalendarContract.Events.CUSTOM_APP_URI, marker)
                    }
                }
                val operations = arrayListOf<ContentProviderOperation>()
                if (eventId == null) {
                    operations += ContentProviderOperation.newInsert(CalendarContract.Events.CONTENT_URI)
                        .withValues(values).build()
                    // The back reference fills EVENT_ID from result 0, the event insert in the
                    // same batch; MINUTES 0 alerts at the start time.
                    operations += ContentProviderOperation.newInsert(CalendarContract.Reminders.CONTENT_URI)
                        .withValueBackReference(CalendarContract.Reminders.EVENT_ID, 0)
                        .withValue(CalendarContract.Reminders.MINUTES, 0)
                        .withValue(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
                        .build()
                } else {
                    // Without custom columns, the expected count of 1 makes applyBatch throw if
                    // the linked row no longer exists, which ends in the generic failure message.
                    operations += ContentProviderOperation.newUpdate(
                        ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
                    ).withValues(values).apply { if (!store.supportsCustomColumns) withExpectedCount(1) }.build()
                    // Old reminders are deleted before one is re-inserted, so repeated syncs never
                    // stack reminders on the event.
                    operations += ContentProviderOperation.newDelete(CalendarContract.Reminders.CONTENT_URI)
                        .withSelection("${CalendarContract.Reminders.EVENT_ID} = ?", arrayOf(eventId.toString()))
                        .build()
                    operations += ContentProviderOperation.newInsert(CalendarContract.Reminders.CONTENT_URI)
                        .withValue(CalendarContract.Reminders.EVENT_ID, eventId)
                        .withValue(CalendarContract.Reminders.MINUTES, 0)
                        .withValue(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
                        .build()
                }
                // Every other owned event is deleted, including copies in other calendars, so one
                // record maps to at most one event afterwards.
                owned.map { it.first }.filterNot { it == eventId }.forEach { operations += deleteEvent(it) }
                val applied = resolver.applyBatch(CalendarContract.AUTHORITY, operations)
                // On insert, the new id is parsed from the first result's URI; a missing URI
                // throws and is reported as a sync failure.
                val synced = eventId
                    ?: ContentUris.parseId(applied[0].uri ?: error("Missing calendar event"))
                // Without custom columns, nothing marks the event, so this confirms the written
                // row really sits in the chosen calendar.
                check(store.supportsCustomColumns || store.rowById(synced)?.calendar == calendar.id)
                // Stores the final event id. A failed commit is tolerated only with custom
                // columns, because the marker on the event still proves ownership.
                check(preferences.edit().putString(marker, JSONObject()
                    .put("event", synced).put("calendar", calendar.id).put("enabled", true)
                    .put("scope", scope).toString()).commit() || store.supportsCustomColumns)
                "已同步系统日历（北京时间 09:00，是否响铃取决于系统日历设置）"
            }.getOrElse {
                // Only Exceptions become messages; other Throwables propagate. A SecurityException
                // gets its own permission message.
                if (it !is Exception) throw it
                if (it is SecurityException) "系统日历权限已关闭，健康记录已保留，可授权后重试同步"
                else "系统日历同步失败，健康记录已保留，可编辑后重试同步"
            }
        }
    }

    suspend fun remove(scope: String?, recordId: String) = withContext(Dispatchers.IO) {
        if (scope == null) return@withContext "无法确认本机日历归属，清理状态待确认；请重新进入健康管理后检查"
        // With no link there is nothing owned to clean, so the call reports nothing.
        if (link(scope, recordId) == null) return@withContext ""
        removeNow(scope, recordId)
    }

    /**
     * Only flags the existing link and records the record and pet ids for pendingDeletes; no
     * calendar rows change here.
     */
    suspend fun prepareDelete(scope: String?, recordId: String, petId: String) = withContext(Dispatchers.IO) {
        if (scope == null) return@withContext "无法确认本机日历归属，删除后请检查系统日历对应提醒"
        val marker = key(scope, recordId); val link = link(scope, recordId)
        if (link == null) return@withContext ""
        runCatching {
            // Covers the entry vanishing between link and this read.
            val raw = preferences.getString(marker, null) ?: return@runCatching ""
            val updated = JSONObject(raw)
                .put("deletePending", true)
                .put("record", recordId)
                .put("pet", petId)
            check(preferences.edit().putString(marker, updated.toString()).commit())
            ""
        }.getOrElse {
            if (it !is Exception) throw it
            "本机日历清理恢复状态未能保存，删除后请检查系统日历对应提醒"
        }
    }

    suspend fun pendingDeletes(scope: String) = withContext(Dispatchers.IO) {
        preferences.all.mapNotNull { (_, value) ->
            val json = runCatching { JSONObject(value as String) }.getOrNull() ?: return@mapNotNull null
            if (json.optString("scope") != scope || !json.optBoolean("deletePending", false)) return@mapNotNull null
            val record = json.optString("record")
            val pet = json.optString("pet")
            // Entries missing either id are dropped, since no delete intent can be rebuilt from
            // them.
            if (record.isBlank() || pet.isBlank()) null else HealthCalendarDeleteIntent(record, pet)
        }
    }

    suspend fun resolveDelete(
        scope: String,
        recordId: String,
        resolution: HealthCalendarDeletionResolution
    ) = withContext(Dispatchers.IO) {
        // WAIT leaves the pending flag in place, so the same intent is listed again by
        // pendingDeletes.
        when (resolution) {
            HealthCalendarDeletionResolution.WAIT -> ""
            HealthCalendarDeletionResolution.REMOVE_EVENT -> removeNow(scope, recordId)
            // The pending fields are stripped but the link itself is kept, so the event stays
            // owned; the commit result is ignored.
            HealthCalendarDeletionResolution.RETAIN_EVENT -> {
                val marker = key(scope, recordId)
                val raw = preferences.getString(marker, null) ?: return@withContext ""
                val restored = JSONObject(raw)
                    .also {
                        it.remove("deletePending")
                        it.remove("record")
                        it.remove("pet")
                    }
                preferences.edit().putString(marker, restored.toString()).commit()
                ""
            }
        }
    }

    /**
     * Returns (eventId, calendarId) pairs.
     */
    private fun ownedEvents(marker: String): List<Pair<Long, Long>> {
        // Without custom columns, ownership is known only through the stored link.
        if (!store.supportsCustomColumns) {
            val raw = preferences.getString(marker, null) ?: return emptyList()
            val json = JSONObject(raw)
            val event = json.optLong("event", -1L)
            val calendar = json.optLong("calendar", -1L)
            // The -1 placeholder written before an insert, or an absent calendar, means no event
            // is known yet.
            if (event <= 0L || calendar < 0L) return emptyList()
            val row = store.rowById(event) ?: return emptyList()
            // A linked event found in a different calendar throws, failing the whole sync or
            // cleanup instead of touching it.
            check(row.calendar == calendar)
            return listOf(row.id to row.calendar)
        }
        val result = mutableListOf<Pair<Long, Long>>()
        // Rows already flagged DELETED are excluded so they are not deleted a second time; a null
        // cursor throws.
        resolver.query(
            CalendarContract.Events.CONTENT_URI,
            arrayOf(CalendarContract.Events._ID, CalendarContract.Events.CALENDAR_ID),
            "${CalendarContract.Events.CUSTOM_APP_URI} = ? AND ${CalendarContract.Events.DELETED} = 0",
            arrayOf(marker),
            null
        )?.use {
            while (it.moveToNext()) result += it.getLong(0) to it.getLong(1)
        } ?: error("Calendar provider unavailable")
        return result
    }

    /**
     * Without custom columns, a selection plus an expected count of 1 makes the batch throw when
     * the row is not actually deleted.
     */
    private fun deleteEvent(eventId: Long) = if (store.supportsCustomColumns) {
        ContentProviderOperation.newDelete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)).build()
    } else {
        ContentProviderOperation.newDelete(CalendarContract.Events.CONTENT_URI)
            .withSelection("${CalendarContract.Events._ID} = ?", arrayOf(eventId.toString()))
            .withExpectedCount(1)
            .build()
    }

    private fun removeOwnedEvents(marker: String) {
        val owned = ownedEvents(marker)
        // Deletes here are issued one by one and their counts are ignored; the other branch
        // verifies afterwards that every row is gone and throws otherwise.
        if (store.supportsCustomColumns) {
            owned.forEach { (eventId, _) ->
                resolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null)
            }
        } else if (owned.isNotEmpty()) {
            resolver.applyBatch(CalendarContract.AUTHORITY, ArrayList(owned.map { deleteEvent(it.first) }))
            owned.forEach { check(store.rowById(it.first) == null) }
        }
    }

    private fun removeNow(scope: String, recordId: String): String {
        val marker = key(scope, recordId)
        // The link is rewritten with enabled false before any provider call, which also drops any
        // pending-delete fields.
        link(scope, recordId)?.let { link ->
            preferences.edit().putString(marker, JSONObject()
                .put("event", link.eventId).put("calendar", link.calendarId)
                .put("enabled", false).put("scope", scope).toString()).commit()
        }
        // The disabled link stays behind, so retryCleanup picks this record up once permission
        // returns.
        if (!hasPermission()) return "本机日历清理待完成，请在下次开启日历授权后重试"
        var result = "本机日历清理未完成，健康记录操作已完成；请授权后重试或在系统日历移除"
        try {
            removeOwnedEvents(marker)
            // The entry is removed only after every owned event is gone; any exception keeps the
            // default message.
            preferences.edit().remove(marker).commit()
            result = "已移除对应系统日历提醒"
        } catch (e: Exception) {
            // The link stays marked disabled so retryCleanup can finish the removal later.
        }
        return result
    }

    suspend fun retryCleanup(scope: String?) = withContext(Dispatchers.IO) {
        if (scope == null) return@withContext ""
        // Collects keys of links in this scope explicitly marked disabled; links without "enabled"
        // are treated as enabled and skipped.
        val disabled = preferences.all.mapNotNull { (recordKey, value) ->
            val json = runCatching { JSONObject(value as String) }.getOrNull() ?: return@mapNotNull null
            if (json.optString("scope") != scope || json.optBoolean("enabled", true)) null
            else recordKey
        }
        var found = false
        var pending = false
        disabled.forEach { recordKey ->
            found = true
            if (!hasPermission()) {
                pending = true
                return@forEach
            }
            // A failure on one record marks pending but does not stop the loop. Example: with
            // three disabled links where one delete throws, two entries are removed and the
            // pending message is returned.
            runCatching {
                removeOwnedEvents(recordKey)
                check(preferences.edit().remove(recordKey).commit())
            }.onFailure { pending = true }
        }
        if (found && pending) "本机日历清理待完成，请确认日历授权后重试" else ""
    }
}
