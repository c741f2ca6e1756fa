package com.talnolin.app.calendar

import android.Manifest
import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.OperationApplicationException
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteException
import android.os.RemoteException
import android.provider.CalendarContract
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

internal class TalnoLinCalendarStore(context: Context) {
    private val app = context.applicationContext
    private val resolver = app.contentResolver
    private val settings = app.getSharedPreferences("talnolin_calendar", 0)
    private val legacy = app.getSharedPreferences("health_calendar_v1", 0)
    private val packageName = app.packageName

    /**
     * A null reliability from the shared tracker counts as not reliable.
     */
    private val customMarkerReliable: Boolean
        get() = supportsCustomColumns && markerReliability.reliable == true

    /**
     * The "0=1" selection returns no rows; the query only tests that both custom columns exist. A
     * provider that rejects them throws IllegalArgumentException or SQLiteException, which yields
     * false. The lazy probe runs once per store instance.
     */
    val supportsCustomColumns: Boolean by lazy {
        try {
            checkNotNull(
                resolver.query(
                    CalendarContract.Events.CONTENT_URI,
                    arrayOf(
                        CalendarContract.Events._ID,
                        CalendarContract.Events.CUSTOM_APP_URI,
                        CalendarContract.Events.CUSTOM_APP_PACKAGE,
                    ),
                    "0=1",
                    null,
                    null,
                ),
            ).use {
                it.getColumnIndexOrThrow(CalendarContract.Events.CUSTOM_APP_URI)
                it.getColumnIndexOrThrow(CalendarContract.Events.CUSTOM_APP_PACKAGE)
            }
            true
        } catch (e: IllegalArgumentException) {
            false
        } catch (e: SQLiteException) {
            false
        }
    }

    fun permitted(): Boolean =
        arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
            .all { app.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Scopes default to enabled.
     */
    fun enabled(scope: String): Boolean = settings.getBoolean("enabled:$scope", true)

    fun itemEnabled(marker: String): Boolean = itemCalendarEnabled(itemChoice(marker))

    /**
     * Null means never set, which keeps the default apart from an explicit choice.
     */
    fun itemChoice(marker: String): Boolean? =
        "itemEnabled:$marker".let { if (settings.contains(it)) settings.getBoolean(it, true) else null }

    fun setItemEnabled(marker: String, enabled: Boolean) {
        // commit() is synchronous, and check() throws when the write fails.
        check(settings.edit().putBoolean("itemEnabled:$marker", enabled).commit())
    }

    fun setEnabled(scope: String, value: Boolean) {
        check(settings.edit().putBoolean("enabled:$scope", value).commit())
    }

    /**
     * Values may carry the "verified:" prefix written by recordCareConversion.
     */
    fun careConversions(scope: String): Map<String, String> =
        "careConversion:$scope:".let { prefix ->
            settings.all.mapNotNull { (key, value) ->
                if (key.startsWith(prefix) && value is String) key.removePrefix(prefix) to value else null
            }.toMap()
        }

    /**
     * A null newKey removes the entry. A verified one is stored as "verified:<oldId>:<newKey>",
     * e.g. oldId "12" and newKey "k" give "verified:12:k"; otherwise newKey is stored as is.
     */
    fun recordCareConversion(
        scope: String,
        oldKey: String,
        newKey: String?,
        verified: Boolean,
        oldId: String = "",
    ) {
        val key = "careConversion:$scope:$oldKey"
        val value = when {
            newKey == null -> null
            verified -> "verified:$oldId:$newKey"
            else -> newKey
        }
        val edit = settings.edit()
        if (value == null) edit.remove(key) else edit.putString(key, value)
        check(edit.commit())
    }

    fun abandonCareConversion(scope: String, oldKey: String) {
        val key = "careConversion:$scope:$oldKey"
        val value = settings.getString(key, null) ?: return
        // A missing entry is a no-op; a verified conversion throws and is kept.
        check(value.isBlank() || !value.startsWith("verified:"))
        check(settings.edit().remove(key).commit())
    }

    /**
     * Malformed legacy entries are skipped; a row needs an event id above 0, a calendar id of 0 or
     * more, and a key matching legacyKeyPattern. The row's key is the preference key itself.
     */
    private fun legacyBindings(scope: String): Set<CalendarRow> =
        legacy.all.mapNotNull { (key, value) ->
            val data = (value as? String)?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?: return@mapNotNull null
            if (!legacyKeyPattern.matches(key) || data.optString("scope") != scope) return@mapNotNull null
            val event = data.optLong("event", -1)
            val calendar = data.optLong("calendar", -1)
            if (event > 0 && calendar >= 0) CalendarRow(event, calendar, key) else null
        }.toSet()

    @Throws(JSONException::class)
    fun legacyDisabled(scope: String): Set<CalendarRow> =
        legacyBindings(scope).filterTo(linkedSetOf()) { row ->
            val data = JSONObject(checkNotNull(legacy.getString(row.key, null)))
            // "enabled" defaults to true, so only entries explicitly disabled and not pending
            // deletion are returned.
            !data.optBoolean("enabled", true) && !data.optBoolean("deletePending")
        }

    fun finishLegacyCleanup(scope: String, row: CalendarRow) {
        // Throws, removing nothing, if the row is no longer among this scope's legacy bindings.
        check(legacyBindings(scope).contains(row))
        check(legacy.edit().remove(row.key).commit())
    }

    private fun bindingKey(scope: String, row: CalendarRow) = "binding:$scope:${row.id}"

    /**
     * Unlike legacy entries, a malformed or inconsistent binding throws here instead of being
     * skipped, so one bad entry makes every binding of the scope unreadable.
     */
    private fun bindings(scope: String): Set<CalendarRow> =
        "binding:$scope:".let { prefix ->
            val namespace = "talnolin://calendar/$scope/"
            settings.all.mapNotNull { (key, value) ->
                if (!key.startsWith(prefix) || value !is String) return@mapNotNull null
                val data = JSONObject(value)
                CalendarRow(data.getLong("eventId"), data.getLong("calendarId"), data.getString("uri")).also {
                    check(key == bindingKey(scope, it))
                    check(data.getString("scope") == scope && data.getString("package") == packageName)
                    check(it.key.startsWith(namespace))
                    check(sourceKeyPattern.matches(it.key.removePrefix(namespace)))
                }
            }.toSet()
        }

    /**
     * Covers every scope; an entry is removed when its event is missing or marked deleted. A
     * non-string binding value throws.
     */
    fun reconcileBindings(): Int {
        val edit = settings.edit()
        var removed = 0
        settings.all.forEach { (key, value) ->
            if (!key.startsWith("binding:")) return@forEach
            val eventId = JSONObject(checkNotNull(value as? String)).getLong("eventId")
            if (rowById(eventId) == null) {
                edit.remove(key)
                removed++
            }
        }
        // Commits only when something was removed.
        if (removed > 0) check(edit.commit())
        Log.i("TalnoLinCalendar", "reconciled stale bindings removed=$removed")
        return removed
    }

    private fun forgetBinding(scope: String, row: CalendarRow) {
        if (row in bindings(scope)) check(settings.edit().remove(bindingKey(scope, row)).commit())
    }

    /**
     * Other bindings with the same URI are removed only when their event is gone; ones whose event
     * still exists are kept. All changes go in one commit.
     */
    private fun rememberBinding(scope: String, row: CalendarRow) {
        val value = JSONObject()
            .put("scope", scope)
            .put("package", packageName)
            .put("eventId", row.id)
            .put("calendarId", row.calendar)
            .put("uri", row.key)
        val edit = settings.edit().putString(bindingKey(scope, row), value.toString())
        bindings(scope).filter { it.key == row.key && it.id != row.id }.forEach {
            if (rowById(it.id) == null) {
                edit.remove(bindingKey(scope, it))
                Log.i("TalnoLinCalendar", "reconciled missing event binding=$it replacement=$row")
            }
        }
        check(edit.commit())
    }

    fun owned(scope: String): Set<CalendarRow> =
        (bindings(scope) + legacyBindings(scope)).filterTo(linkedSetOf(), ::matches)

    private fun cleanupKey(scope: String, id: String) = "healthCleanup:$scope:$id"

    /**
     * "confirmed" and "expectedEvent" only ever become true: a stored true is kept. expectedEvent
     * is also set when any binding holds the scoped health URI or the legacy marker.
     */
    fun recordHealthCleanup(scope: String, item: HealthCalendarCleanup) {
        val key = cleanupKey(scope, item.recordId)
        val old = settings.getString(key, null)?.let(::JSONObject)
        val rows = bindings(scope) + legacyBindings(scope)
        val marker = healthCalendarMarker(scope, item.recordId)
        val row = "talnolin://calendar/$scope/health/" + marker.substringAfterLast('/')
        val value = JSONObject()
            .put("record", item.recordId)
            .put("pet", item.petId)
            .put("confirmed", item.confirmed || old?.optBoolean("confirmed") == true)
            .put(
                "expectedEvent",
                item.expectedEvent || old?.optBoolean("expectedEvent") == true ||
                    rows.any { it.key == row || it.key == marker },
            )
        check(settings.edit().putString(key, value.toString()).commit())
    }

    fun healthCleanup(scope: String): List<HealthCalendarCleanup> {
        val prefix = cleanupKey(scope, "")
        val structured = settings.all.mapNotNull { (key, value) ->
            if (!key.startsWith(prefix) || value !is String) return@mapNotNull null
            val data = JSONObject(value)
            HealthCalendarCleanup(
                data.getString("record"),
                data.getString("pet"),
                data.getBoolean("confirmed"),
                data.optBoolean("expectedEvent"),
            )
        }.associateBy { it.recordId }.toMutableMap()
        legacy.all.forEach { (key, value) ->
            val data = (value as? String)?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?: return@forEach
            if (data.optString("scope") != scope || !data.optBoolean("deletePending")) return@forEach
            val id = data.optString("record")
            val pet = data.optString("pet")
            if (id.isBlank() || pet.isBlank() || key != healthCalendarMarker(scope, id)) return@forEach
            // Stored entries win over legacy ones; a legacy entry counts only when pending
            // deletion, with a non-blank record and pet and a key equal to its health marker, and
            // is treated as unconfirmed with an expected event.
            structured.putIfAbsent(id, HealthCalendarCleanup(id, pet, false, true))
        }
        return structured.values.toList()
    }

    fun completeUnlinkedHealthDeletion(scope: String, id: String) {
        val key = cleanupKey(scope, id)
        val data = JSONObject(checkNotNull(settings.getString(key, null)))
        // Allowed only for confirmed entries with no expected event; a missing entry throws.
        check(data.optBoolean("confirmed") && !data.optBoolean("expectedEvent"))
        check(settings.edit().remove(key).commit())
    }

    fun finishHealthCleanup(scope: String, id: String) {
        val legacyKey = healthCalendarMarker(scope, id)
        val data = legacy.getString(legacyKey, null)?.let(::JSONObject)
        // The legacy entry is removed only if its scope matches; the stored entry is always
        // removed.
        if (data?.optString("scope") == scope) check(legacy.edit().remove(legacyKey).commit())
        check(settings.edit().remove(cleanupKey(scope, id)).commit())
    }

    private fun rows(where: String, args: Array<String>?): List<CalendarRow> {
        check(permitted())
        val projection = if (supportsCustomColumns) {
            arrayOf(
                CalendarContract.Events._ID,
                CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events.CUSTOM_APP_URI,
            )
        } else {
            arrayOf(CalendarContract.Events._ID, CalendarContract.Events.CALENDAR_ID)
        }
        return checkNotNull(resolver.query(CalendarContract.Events.CONTENT_URI, projection, where, args, null)).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    // Without custom columns the key is an empty string.
                    val key = if (supportsCustomColumns) cursor.getString(2) else null
                    add(CalendarRow(cursor.getLong(0), cursor.getLong(1), key.orEmpty()))
                }
            }
        }
    }

    private val idSelection = "${CalendarContract.Events._ID} = ? AND ${CalendarContract.Events.DELETED} = 0"

    /**
     * Null when the event is missing or marked deleted.
     */
    fun rowById(id: Long): CalendarRow? = rows(idSelection, arrayOf(id.toString())).singleOrNull()

    /**
     * With reliable markers the row's provider marker must match the stored key and calendar;
     * otherwise the event only has to still exist, undeleted, in the same calendar.
     */
    private fun matches(row: CalendarRow) = if (customMarkerReliable && supportsCustomColumns) {
        markerRows(idSelection, arrayOf(row.id.toString())).singleOrNull()?.let {
            // An empty marker package is allowed only when it is empty and allowEmptyMarkerPackage
            // accepts this calendar and key.
            it.id == row.id && sameCalendarMarker(it, packageName, row.key, row.calendar, it.packageName.isNullOrEmpty() && allowEmptyMarkerPackage(row.calendar, row.key))
        } == true
    } else rowById(row.id)?.calendar == row.calendar

    /**
     * Order: the stored calendar if the chooser accepts it; else recovery from provider
     * candidates, which claims the one calendar with markers for this scope, asks the user through
     * CalendarSelectionRequired, or creates a calendar. valid() runs before each write.
     */
    fun calendar(scope: String, valid: () -> Unit): Long {
        valid()
        val current = if (settings.contains("calendarId")) settings.getLong("calendarId", -1) else null
        chooseTalnoLinCalendar(listOfNotNull(current?.let(::calendarsById)), packageName, current)?.let {
            renameLegacyCalendar(it, valid)
            return it.id
        }
        val candidates = providerEventCandidates(scope)
        when (calendarRecoveryAction(candidates)) {
            CalendarRecoveryAction.CLAIM -> {
                val calendar = candidates.single { it.markerCount > 0 }.account
                valid()
                rememberCalendar(calendar.id, calendar.name)
                renameLegacyCalendar(calendar, valid)
                Log.i("TalnoLinCalendar", "Reclaimed calendar id=${calendar.id} with current-scope markers")
                return calendar.id
            }
            CalendarRecoveryAction.SELECT -> throw CalendarSelectionRequired(candidates)
            CalendarRecoveryAction.CREATE -> Unit
        }
        // The name is "<packageName>.<random UUID>", unique per creation and tied to this package.
        val name = "$packageName.${UUID.randomUUID()}"
        valid()
        // The provider lets only sync adapters create calendars, so the insert uses
        // CALLER_IS_SYNCADAPTER with the local account.
        val uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, LUVOW_CALENDAR_ACCOUNT)
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            .build()
        val values = ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, LUVOW_CALENDAR_ACCOUNT)
            put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(CalendarContract.Calendars.NAME, name)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, LUVOW_CALENDAR_ACCOUNT)
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "栖侣")
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.CALENDAR_COLOR, -38400)
            put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, "Asia/Shanghai")
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
        }
        val id = ContentUris.parseId(checkNotNull(resolver.insert(uri, values)))
        check(id > 0)
        rememberCalendar(id, name)
        // The new calendar must be read back and accepted by the chooser, or this throws.
        val account = chooseTalnoLinCalendar(listOfNotNull(calendarsById(id)), packageName, id)
        check(account?.id == id)
        return id
    }

    /**
     * The calendars are scanned again; the candidate must be unchanged, counts included, and its
     * name must belong to this package, otherwise this throws and nothing is stored.
     */
    fun claimCalendar(candidate: TalnoLinCalendarCandidate, scope: String, valid: () -> Unit) {
        valid()
        val current = checkNotNull(
            providerEventCandidates(scope).singleOrNull { it.account.id == candidate.account.id },
        ) { "calendar candidate changed; refusing to bind" }
        check(current == candidate && calendarNameBelongsToPackage(current.account.name, packageName))
        valid()
        rememberCalendar(current.account.id, current.account.name)
        renameLegacyCalendar(current.account, valid)
    }

    private fun renameLegacyCalendar(row: CalendarAccount, valid: () -> Unit) {
        if (!canRenameLegacyCalendar(row, packageName)) return
        val operation = ContentProviderOperation.newUpdate(
            ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, row.id)
                .buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, row.account)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, row.accountType)
                .build(),
        ).withValues(
            ContentValues().apply {
                put(CalendarContract.Calendars.ACCOUNT_NAME, LUVOW_CALENDAR_ACCOUNT)
                put(CalendarContract.Calendars.OWNER_ACCOUNT, LUVOW_CALENDAR_ACCOUNT)
                put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "栖侣")
            },
        ).withExpectedCount(1).build()
        valid()
        // A failed rename is tolerated; the existing binding stays usable.
        try {
            resolver.applyBatch(
                CalendarContract.AUTHORITY,
                arrayListOf(calendarOwnershipAssertion(row), operation),
            )
        } catch (e: RuntimeException) {
            // Cancellation is rethrown so the RuntimeException catch does not swallow it.
            if (e is CancellationException) throw e
            Log.w("TalnoLinCalendar", "Calendar provider rejected account rename; keeping existing binding", e)
        } catch (e: OperationApplicationException) {
            Log.w("TalnoLinCalendar", "Calendar rename did not apply; keeping existing binding", e)
        } catch (e: RemoteException) {
            Log.w("TalnoLinCalendar", "Calendar provider unavailable during account rename", e)
        }
    }

    private fun rememberCalendar(id: Long, name: String) {
        val edit = settings.edit().putLong("calendarId", id)
        // A blank name keeps the previously stored name.
        if (name.isNotBlank()) edit.putString("calendarName", name)
        check(edit.commit())
    }

    private fun calendarsById(id: Long) = calendars(
        "${CalendarContract.Calendars._ID} = ?",
        arrayOf(id.toString()),
    ).singleOrNull()

    private fun allowEmptyMarkerPackage(calendar: Long, key: String): Boolean {
        val current = if (settings.contains("calendarId")) settings.getLong("calendarId", -1) else null
        // The account is looked up only for the stored current calendar; any other calendar is
        // passed with a null account.
        val account = calendar.takeIf { it == current }?.let(::calendarsById)
        return allowEmptyCalendarPackage(account, calendar, current, key, packageName).also { allowed ->
            if (!allowed) Log.i("TalnoLinCalendar", "package relaxation refused calendar=$calendar current=$current account=$account key=${key.toLoggedJson()}")
        }
    }

    private fun calendarOwnershipAssertion(calendar: Long) =
        checkNotNull(calendarsById(calendar)).let { calendarOwnershipAssertion(it) }

    /**
     * Asserts that id, account name, account type and NAME are all unchanged, with exactly one
     * row; the check throws earlier if the calendar is not owned.
     */
    private fun calendarOwnershipAssertion(calendar: CalendarAccount): ContentProviderOperation {
        check(ownsLuvowCalendar(calendar, packageName))
        return ContentProviderOperation.newAssertQuery(CalendarContract.Calendars.CONTENT_URI)
            .withSelection(
                "${CalendarContract.Calendars._ID} = ? AND ${CalendarContract.Calendars.ACCOUNT_NAME} = ? AND " +
                    "${CalendarContract.Calendars.ACCOUNT_TYPE} = ? AND ${CalendarContract.Calendars.NAME} = ?",
                arrayOf(calendar.id.toString(), calendar.account, calendar.accountType, calendar.name),
            )
            .withExpectedCount(1)
            .build()
    }

    /**
     * Both account names in the list are read, and only calendars this package owns are kept.
     */
    private fun accountCalendars(): List<CalendarAccount> =
        calendars(
            "${CalendarContract.Calendars.ACCOUNT_NAME} IN (?, ?) AND " +
                "${CalendarContract.Calendars.ACCOUNT_TYPE} = ?",
            arrayOf(LUVOW_CALENDAR_ACCOUNT, "TalnoLin", CalendarContract.ACCOUNT_TYPE_LOCAL),
        ).filter { ownsLuvowCalendar(it, packageName) }

    private fun calendars(selection: String, args: Array<String>?): List<CalendarAccount> {
        check(permitted())
        val base = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
        )
        // Some providers reject the NAME column; retry without it.
        val result = try {
            resolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                base + CalendarContract.Calendars.NAME,
                selection,
                args,
                null,
            )
        } catch (e: IllegalArgumentException) {
            resolver.query(CalendarContract.Calendars.CONTENT_URI, base, selection, args, null)
        } catch (e: SQLiteException) {
            resolver.query(CalendarContract.Calendars.CONTENT_URI, base, selection, args, null)
        }
        return checkNotNull(result).use { cursor ->
            val nameIndex = cursor.getColumnIndex(CalendarContract.Calendars.NAME)
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        CalendarAccount(
                            cursor.getLong(0),
                            nameIndex.takeIf { it >= 0 }?.let(cursor::getString).orEmpty(),
                            cursor.getString(1).orEmpty(),
                            cursor.getString(2).orEmpty(),
                            cursor.getInt(3),
                        ),
                    )
                }
            }
        }
    }

    /**
     * The marker count covers only this scope's markers, with no empty package allowed, and is
     * always 0 without custom columns.
     */
    private fun providerEventCandidates(scope: String): List<TalnoLinCalendarCandidate> {
        check(permitted())
        val prefix = "talnolin://calendar/$scope/"
        return accountCalendars().map { account ->
            val total = eventCount(account.id)
            val markerCount = if (supportsCustomColumns) {
                val markers = markerRows(
                    "${CalendarContract.Events.CALENDAR_ID} = ? AND " +
                        "${CalendarContract.Events.DELETED} = 0",
                    arrayOf(account.id.toString()),
                )
                // Over 500 rows the calendar counts as having no markers, so it cannot be claimed
                // automatically.
                if (markers.size > 500) {
                    Log.i("TalnoLinCalendar", "calendar candidate marker scan exceeded limit calendar=${account.id}")
                    0
                } else {
                    markers.count { marker ->
                        val key = marker.key.orEmpty()
                        key.startsWith(prefix) && sameCalendarMarker(marker, packageName, key, account.id, false)
                    }
                }
            } else 0
            TalnoLinCalendarCandidate(account, total, markerCount)
        }
    }

    private fun findCalendar(name: String, calendars: List<CalendarAccount>): Long? =
        calendars.firstOrNull { name.isNotBlank() && it.name == name }?.id

    private fun bindingCalendars(): List<Long> {
        val result = linkedMapOf<Long, Long>()
        settings.all.forEach { (key, value) ->
            if (!key.startsWith("binding:") || value !is String) return@forEach
            val data = JSONObject(value)
            if (data.optString("package") == packageName) result[data.getLong("eventId")] = data.getLong("calendarId")
        }
        legacy.all.forEach { (key, value) ->
            if (!legacyKeyPattern.matches(key) || value !is String) return@forEach
            val data = JSONObject(value)
            data.optLong("event", -1).takeIf { it > 0 }?.let {
                result.putIfAbsent(it, data.getLong("calendar"))
            }
        }
        // Stored bindings win over legacy ones for the same event id, and a pair counts only while
        // its event still lives in that calendar.
        return result.filter { (event, calendar) -> rowById(event)?.calendar == calendar }.values.toList()
    }

    /**
     * There is no DELETED filter, so rows marked deleted but not yet purged still keep a calendar
     * from counting as empty.
     */
    private fun eventCount(id: Long): Int {
        check(permitted())
        return checkNotNull(
            resolver.query(
                CalendarContract.Events.CONTENT_URI,
                arrayOf(CalendarContract.Events._ID),
                "${CalendarContract.Events.CALENDAR_ID} = ?",
                arrayOf(id.toString()),
                null,
            ),
        ).use { it.count }
    }

    /**
     * Null means unknown, when custom columns are missing or there are over 500 markers; 0 means
     * the calendar is missing or not owned.
     */
    fun providerEventCount(scope: String, calendar: Long): Int? {
        check(permitted())
        if (!supportsCustomColumns) return null
        val prefix = "talnolin://calendar/$scope/"
        val account = calendarsById(calendar) ?: return 0
        if (!ownsLuvowCalendar(account, packageName)) return 0
        val markers = markerRows(
            "${CalendarContract.Events.CALENDAR_ID} = ? AND " +
                "${CalendarContract.Events.DELETED} = 0",
            arrayOf(calendar.toString()),
        )
        if (markers.size > 500) {
            Log.i("TalnoLinCalendar", "provider event count scan 超限 calendar=$calendar limit=500")
            return null
        }
        return markers.count { marker ->
            val key = marker.key.orEmpty()
            key.startsWith(prefix) && sameCalendarMarker(
                marker,
                packageName,
                key,
                calendar,
                marker.packageName.isNullOrEmpty() && allowEmptyMarkerPackage(calendar, key),
            )
        }
    }

    fun cleanableEmptyCalendars(): List<EmptyTalnoLinCalendar> {
        val locals = accountCalendars()
        val selected = locals.map { it.id }.takeIf { settings.contains("calendarId") }?.let {
            settings.getLong("calendarId", -1)
        }
        // The protected calendar is chosen from the stored id and from calendars that still hold
        // live bound events, and it is never offered for cleanup.
        val protected = chooseTalnoLinCalendarForCleanup(locals, selected, bindingCalendars())?.id
        val candidates = locals.map { local ->
            EmptyTalnoLinCalendar(local.id, local.name, local.account, local.accountType, eventCount(local.id))
        }
        candidates.forEach {
            Log.i("TalnoLinCalendar", "calendar _id=${it.id} NAME=${it.name} ACCOUNT=${it.account}/${it.accountType} events=${it.eventCount}")
        }
        return candidates.filter { canCleanEmptyCalendar(it, protected) }
    }

    fun removeEmptyCalendar(candidate: EmptyTalnoLinCalendar, valid: () -> Unit) {
        valid()
        // The candidate must still be listed, unchanged and empty right before deleting.
        check(cleanableEmptyCalendars().contains(candidate))
        val row = checkNotNull(calendarsById(candidate.id))
        check(row.name == candidate.name && row.account == candidate.account && row.accountType == candidate.accountType)
        check(eventCount(candidate.id) == 0)
        Log.i("TalnoLinCalendar", "Confirmed delete _id=${row.id} NAME=${row.name} ACCOUNT=${row.account}/${row.accountType} events=0")
        val deleteUri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, row.id)
            .buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, row.account)
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, row.accountType)
            .build()
        // The zero-event assertion in the batch catches events added after the checks above.
        val emptyAssertion = ContentProviderOperation.newAssertQuery(CalendarContract.Events.CONTENT_URI)
            .withSelection("${CalendarContract.Events.CALENDAR_ID} = ?", arrayOf(row.id.toString()))
            .withExpectedCount(0)
            .build()
        val delete = ContentProviderOperation.newDelete(deleteUri).withExpectedCount(1).build()
        valid()
        resolver.applyBatch(CalendarContract.AUTHORITY, arrayListOf(calendarOwnershipAssertion(row), emptyAssertion, delete))
        // Verifies that the calendar and its events are gone.
        check(eventCount(row.id) == 0 && calendarsById(row.id) == null)
    }

    fun verifyEvents(scope: String, calendar: Long, events: Collection<CalendarEvent>) {
        val stored = bindings(scope)
        events.forEach { expected ->
            val bound = stored.filter { it.key == expected.key }
            var current: CalendarRow? = null
            var ownedMarkers: List<CalendarRow>? = null
            try {
                current = bound.singleOrNull()?.let { rowById(it.id) }
                check(validCalendarBinding(bound, current, calendar, customMarkerReliable))
                if (customMarkerReliable && supportsCustomColumns) {
                    ownedMarkers = ownedMarkerRows(expected.key)
                    // List equality: the provider's owned markers for the key must be exactly the
                    // bound rows, in the same order.
                    check(ownedMarkers == bound)
                }
            } catch (e: Exception) {
                Log.i(
                    "TalnoLinCalendar",
                    "verifyEvents failed expectedKey=${expected.key.toLoggedJson()} calendar=$calendar bound=$bound actual=$current matchingRows=$ownedMarkers customMarkerReliable=${markerReliability.reliable}",
                    e,
                )
                // Rethrown after logging so the caller still sees the failure.
                throw e
            }
        }
    }

    fun upsert(scope: String, calendar: Long, event: CalendarEvent, candidates: Collection<CalendarRow>, valid: () -> Unit) {
        val allowEmptyPackage = allowEmptyMarkerPackage(calendar, event.key)
        // Throws unless allowEmptyMarkerPackage accepts this calendar and key, so nothing is
        // written to a calendar it refuses.
        check(allowEmptyPackage)
        // Row the last write attempted to update; null when it inserted.
        var target: CalendarRow? = null
        fun selectTarget(): Pair<CalendarRow?, List<CalendarMarkerRow>> {
            // A stored row counts only if its calendar and key equal the target's and the provider
            // row still matches it.
            val exact = (candidates + bindings(scope)).firstOrNull {
                it.calendar == calendar && it.key == event.key && matches(it)
            }
            val markers = if (supportsCustomColumns) {
                markerRows(
                    "${CalendarContract.Events.CALENDAR_ID} = ? AND " +
                        "${CalendarContract.Events.CUSTOM_APP_URI} = ? AND ${CalendarContract.Events.DELETED} = 0",
                    arrayOf(calendar.toString(), event.key),
                )
            } else emptyList()
            if (exact == null && supportsCustomColumns) {
                Log.i("TalnoLinCalendar", "No bound event; provider rows=${markers.size} expectedKey=${event.key.toLoggedJson()} calendar=$calendar")
                markers.forEach { logMarker("orphan lookup", it, event.key) }
            }
            // Markers that fail the identity check are logged, never adopted, and never passed on
            // for deletion.
            val matching = matchingCalendarMarkers(markers, packageName, event.key, calendar, allowEmptyPackage)
            markers.filterNot { it in matching }.forEach {
                logMarker("adopt/dedup skipped marker identity mismatch", it, event.key)
            }
            val adopted = matching.firstOrNull()
            // A verified provider marker takes precedence over the stored binding.
            val selected = if (adopted != null) {
                if (exact == null || exact.id != adopted.id) {
                    Log.i("TalnoLinCalendar", "adopted _id=${adopted.id} key=${event.key.toLoggedJson()} calendar=$calendar")
                }
                CalendarRow(adopted.id, calendar, event.key)
            } else {
                exact
            }
            return selected to matching
        }
        fun upsertOnce(): Pair<CalendarRow, List<CalendarMarkerRow>> {
            var (updateTarget, markers) = selectTarget()
            updateTarget?.let {
                // A target whose event has vanished is dropped and the target chosen again, so the
                // update never aims at a missing row.
                if (upsertRecovery(rowById(it.id) != null, true) == UpsertRecovery.REBUILD_INSERT) {
                    valid()
                    forgetBinding(scope, it)
                    Log.i("TalnoLinCalendar", "stale binding dropped _id=${it.id} key=${event.key.toLoggedJson()}; rebuilding through adopt/insert")
                    val rebuilt = selectTarget()
                    updateTarget = rebuilt.first
                    markers = rebuilt.second
                }
            }
            // Set before the batch runs so the catch below knows which row the failed update aimed
            // at.
            target = updateTarget
            val values = ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, calendar)
                if (supportsCustomColumns) {
                    put(CalendarContract.Events.CUSTOM_APP_PACKAGE, packageName)
                    put(CalendarContract.Events.CUSTOM_APP_URI, event.key)
                }
                put(CalendarContract.Events.TITLE, event.title)
                put(CalendarContract.Events.DTSTART, event.start)
                // Events last 30 minutes.
                put(CalendarContract.Events.DTEND, event.start + 1_800_000)
                put(CalendarContract.Events.EVENT_TIMEZONE, "Asia/Shanghai")
            }
            val operations = arrayListOf<ContentProviderOperation>()
            // The reminder takes its event id from operation 0 by back reference, so the event
            // insert must stay first; the id read from result.first() below relies on the same
            // order.
            val row = updateTarget ?: run {
                operations += ContentProviderOperation.newInsert(CalendarContract.Events.CONTENT_URI)
                    .withValues(values)
                    .build()
                operations += ContentProviderOperation.newInsert(CalendarContract.Reminders.CONTENT_URI)
                    .withValueBackReference(CalendarContract.Reminders.EVENT_ID, 0)
                    .withValue(CalendarContract.Reminders.MINUTES, 0)
                    .withValue(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
                    .build()
                null
            }
            if (row != null) {
                // A row seen among this key's markers is selected by marker identity; any other
                // row goes through matchRow.
                val match = if (markers.any { it.id == row.id }) {
                    calendarRowMatch(true, packageName, row, allowEmptyPackage) { logMarkerIdentityFallback() }
                } else {
                    matchRow(row)
                }
                operations += ContentProviderOperation.newUpdate(CalendarContract.Events.CONTENT_URI)
                    .withSelection(match.selection, match.args)
                    .withExpectedCount(1)
                    .withValues(values)
                    .build()
            }
            // The ownership assertion makes the whole batch fail if the calendar was replaced or
            // renamed since it was read, and applyBatch then throws OperationApplicationException.
            operations += calendarOwnershipAssertion(calendar)
            valid()
            val result = resolver.applyBatch(CalendarContract.AUTHORITY, operations)
            val id = row?.id ?: ContentUris.parseId(checkNotNull(result.first().uri))
            return CalendarRow(id, calendar, event.key) to markers
        }
        // The update is retried only once, only when a prior update target existed and the failure
        // is the zero-row expected-count error; an insert failure is never retried.
        val (row, duplicateMarkers) = try {
            upsertOnce()
        } catch (first: OperationApplicationException) {
            val previous = target ?: throw first
            if (!first.message.orEmpty().contains("Expected 1 rows but actual 0")) throw first
            // If the event still exists, zero matched rows means its marker selector no longer
            // fits, so this rethrows wrapped instead of inserting a second event.
            if (upsertRecovery(rowById(previous.id) != null, true) != UpsertRecovery.REBUILD_INSERT) {
                throw OperationApplicationException(
                    "event exists but marker selector matched 0 rows _id=${previous.id} calendar=${previous.calendar}",
                ).apply { initCause(first) }
            }
            valid()
            forgetBinding(scope, previous)
            Log.i("TalnoLinCalendar", "zero-row update confirmed missing _id=${previous.id}; rebuilding once through adopt/insert")
            upsertOnce()
        }
        // Order matters: the package writeback and first-write check run before matches(), because
        // matches() depends on the marker reliability that observeCustomMarker may set.
        rewriteCustomPackage(row, valid)
        valid()
        observeCustomMarker(row.id, calendar, event.key)
        check(matches(row))
        // The binding is stored only after the written row is proven to match.
        rememberBinding(scope, row)
        // Duplicates are deleted after the binding is stored, and the retained id is excluded from
        // them.
        deleteMarkerDuplicates(scope, calendar, event.key, row.id, duplicateMarkers.filter { it.id != row.id }, valid)
        // Candidates in another calendar or with another key are only logged and never deleted
        // here.
        candidates.filterNot { it.calendar == calendar && it.key == event.key }.forEach {
            Log.i("TalnoLinCalendar", "dedup skipped binding outside target calendar/key bound=$it expectedKey=${event.key.toLoggedJson()} calendar=$calendar")
        }
    }

    private fun markerRows(selection: String, args: Array<String>?): List<CalendarMarkerRow> {
        check(permitted())
        val projection = arrayOf(
            CalendarContract.Events._ID,
            CalendarContract.Events.CUSTOM_APP_URI,
            CalendarContract.Events.CUSTOM_APP_PACKAGE,
            CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Events.DELETED,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DTSTART,
        )
        return checkNotNull(resolver.query(CalendarContract.Events.CONTENT_URI, projection, selection, args, null)).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        CalendarMarkerRow(
                            cursor.getLong(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getLong(3),
                            if (cursor.isNull(4)) null else cursor.getInt(4),
                            cursor.getString(5),
                            if (cursor.isNull(6)) null else cursor.getLong(6),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Searches every calendar; an empty package is allowed only where allowEmptyMarkerPackage
     * accepts the calendar.
     */
    private fun ownedMarkerRows(key: String): List<CalendarRow> =
        markerRows(
            "${CalendarContract.Events.CUSTOM_APP_URI} = ? AND ${CalendarContract.Events.DELETED} = 0",
            arrayOf(key),
        ).mapNotNull { row ->
            val allowEmpty = row.packageName.isNullOrEmpty() && allowEmptyMarkerPackage(row.calendar, key)
            if (sameCalendarMarker(row, packageName, key, row.calendar, allowEmpty)) {
                CalendarRow(row.id, row.calendar, key)
            } else {
                logMarker("owned marker skipped", row, key)
                null
            }
        }

    private fun rewriteCustomPackage(row: CalendarRow, valid: () -> Unit) {
        // The companion set allows one writeback attempt per event id per process, across store
        // instances; add() returns false on repeats.
        if (supportsCustomColumns && packageWriteAttempts.add(row.id)) {
            val applied = writeCalendarPackageBestEffort(
                packageName,
                {
                    valid()
                    val allowEmpty = allowEmptyMarkerPackage(row.calendar, row.key)
                    val current = markerRows(idSelection, arrayOf(row.id.toString())).singleOrNull()
                    // The package is written only while the row still matches with an empty
                    // package allowed.
                    check(allowEmpty && current != null && current.id == row.id && sameCalendarMarker(current, packageName, row.key, row.calendar, allowEmpty))
                    val match = calendarRowMatch(true, packageName, row, allowEmpty) { logMarkerIdentityFallback() }
                    val operation = ContentProviderOperation.newUpdate(
                        ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, row.id),
                    ).withSelection(match.selection, match.args)
                        .withExpectedCount(1)
                        .withValue(CalendarContract.Events.CUSTOM_APP_PACKAGE, packageName)
                        .build()
                    valid()
                    resolver.applyBatch(
                        CalendarContract.AUTHORITY,
                        arrayListOf(calendarOwnershipAssertion(row.calendar), operation),
                    )
                    // Returns the package read back after the write.
                    markerRows(idSelection, arrayOf(row.id.toString())).singleOrNull()?.packageName
                },
                { projected, throwable ->
                    if (packageWriteWarningLogged.compareAndSet(false, true)) {
                        Log.i(
                            "TalnoLinCalendar",
                            "CUSTOM_APP_PACKAGE writeback unavailable _id=${row.id} projected=${projected.toLoggedJson()}; provider 不让该字段落地，宽松分支为常态，安全性由 calendar+URI+_ID 保证",
                            throwable,
                        )
                    }
                },
            )
            if (applied) {
                Log.i("TalnoLinCalendar", "CUSTOM_APP_PACKAGE writeback applied _id=${row.id}")
            }
        }
    }

    private fun observeCustomMarker(id: Long, calendar: Long, key: String) {
        if (!supportsCustomColumns) return
        // A readback failure counts as an unreliable write instead of propagating.
        markerReliability.observeFirstWrite {
            try {
                val row = markerRows("${CalendarContract.Events._ID} = ?", arrayOf(id.toString())).singleOrNull()
                row?.let {
                    logMarker("customMarkerReliable first-write readback", it, key)
                }
                val allowEmpty = allowEmptyMarkerPackage(calendar, key)
                val result = allowEmpty && row != null && row.id == id && sameCalendarMarker(row, packageName, key, calendar, allowEmpty)
                Log.i(
                    "TalnoLinCalendar",
                    "customMarkerReliable first-write _id=$id result=$result expectedKey=${key.toLoggedJson()} actual=$row",
                )
                result
            } catch (e: RuntimeException) {
                Log.i("TalnoLinCalendar", "customMarkerReliable first-write _id=$id result=false readback failed", e)
                false
            }
        }
    }

    /**
     * Each duplicate is read again and rechecked just before its delete; a changed or missing row
     * is skipped, not treated as an error.
     */
    private fun deleteMarkerDuplicates(
        scope: String,
        calendar: Long,
        key: String,
        retainedId: Long,
        duplicates: List<CalendarMarkerRow>,
        valid: () -> Unit,
    ) {
        Log.i(
            "TalnoLinCalendar",
            "dedup plan retain=$retainedId calendar=$calendar key=${key.toLoggedJson()} deleteCount=${duplicates.size}",
        )
        duplicates.forEach { logMarker("dedup pending delete", it, key) }
        duplicates.forEach { duplicate ->
            valid()
            val current = markerRows("${CalendarContract.Events._ID} = ?", arrayOf(duplicate.id.toString())).singleOrNull()
            val allowEmpty = allowEmptyMarkerPackage(calendar, key)
            if (!allowEmpty || current == null || current.id != duplicate.id ||
                !shouldDeleteMarkerDuplicate(current, retainedId, packageName, key, calendar, allowEmpty)
            ) {
                Log.i("TalnoLinCalendar", "dedup skipped changed/missing row _id=${duplicate.id} actual=$current")
                current?.let { logMarker("dedup skipped marker identity mismatch", it, key) }
                return@forEach
            }
            logMarker("dedup deleting verified", current, key)
            val match = calendarRowMatch(
                true,
                packageName,
                CalendarRow(current.id, calendar, key),
                allowEmpty,
            ) { logMarkerIdentityFallback() }
            // The retained event must still exist before its duplicate is deleted.
            val retained = ContentProviderOperation.newAssertQuery(CalendarContract.Events.CONTENT_URI)
                .withSelection(
                    "${CalendarContract.Events._ID} = ? AND ${CalendarContract.Events.CALENDAR_ID} = ? AND " +
                        "${CalendarContract.Events.DELETED} = 0",
                    arrayOf(retainedId.toString(), calendar.toString()),
                ).withExpectedCount(1).build()
            // The delete's selector also requires the marker identity and exactly one row, so a
            // row changed after the recheck makes the batch fail.
            val delete = ContentProviderOperation.newDelete(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, current.id),
            ).withSelection(match.selection, match.args).withExpectedCount(1).build()
            valid()
            resolver.applyBatch(CalendarContract.AUTHORITY, arrayListOf(calendarOwnershipAssertion(calendar), retained, delete))
            // Its binding, if any, is dropped only after the event is confirmed gone.
            check(rowById(current.id) == null)
            val deleted = CalendarRow(current.id, calendar, key)
            if (deleted in bindings(scope)) check(settings.edit().remove(bindingKey(scope, deleted)).commit())
            Log.i("TalnoLinCalendar", "dedup deleted _id=${current.id} retained=$retainedId")
        }
    }

    /**
     * Quoting shows quotes and control characters; null prints as bare null, distinct from the
     * quoted string "null".
     */
    private fun String?.toLoggedJson(): String = this?.let { JSONObject.quote(it) } ?: "null"

    private fun logMarker(stage: String, row: CalendarMarkerRow, expected: String) {
        Log.i(
            "TalnoLinCalendar",
            "$stage _id=${row.id} CUSTOM_APP_URI=${row.key.toLoggedJson()} " +
                "CUSTOM_APP_PACKAGE=${row.packageName.toLoggedJson()} CALENDAR_ID=${row.calendar} " +
                "DELETED=${row.deleted} title=${row.title.toLoggedJson()} DTSTART=${row.start} " +
                "expectedKey=${expected.toLoggedJson()} ${calendarMarkerDifference(row.key, expected)}",
        )
    }

    /**
     * Each candidate gets a decision first. A rejected candidate aborts with an exception before
     * any provider delete, but bindings already dropped for missing events earlier in the loop
     * stay dropped.
     */
    fun remove(scope: String, candidates: Collection<CalendarRow>, valid: () -> Unit): Int {
        val owned = bindings(scope) + legacyBindings(scope)
        val target = mutableListOf<CalendarRow>()
        val decisions = mutableListOf<RemoveCandidateDecision>()
        candidates.forEach { row ->
            valid()
            val current = rowById(row.id)
            val bound = row in owned
            val matches = bound && current != null && matches(row)
            val decision = removeCandidateDecision(current != null, bound, matches)
            decisions += decision
            when (decision) {
                RemoveCandidateDecision.DROP_MISSING_BINDING -> {
                    forgetBinding(scope, row)
                    Log.i("TalnoLinCalendar", "missing event skipped _id=${row.id}; local binding removed, deletedCount=0")
                }
                RemoveCandidateDecision.DELETE -> target += row
                RemoveCandidateDecision.REJECT -> error("refusing to remove unproven or mismatched calendar row _id=${row.id}")
            }
        }
        if (target.isNotEmpty()) {
            valid()
            // All deletes go in one batch, each expecting exactly one row.
            resolver.applyBatch(
                CalendarContract.AUTHORITY,
                ArrayList(
                    target.map { row ->
                        val match = matchRow(row)
                        ContentProviderOperation.newDelete(CalendarContract.Events.CONTENT_URI)
                            .withSelection(match.selection, match.args)
                            .withExpectedCount(1)
                            .build()
                    },
                ),
            )
            // With custom columns, nothing may still match the delete selector; otherwise the
            // event id must be gone.
            target.forEach { check(if (supportsCustomColumns) matchRow(it).let { match -> rows(match.selection, match.args) }.isEmpty() else rowById(it.id) == null) }
        }
        val edit = settings.edit()
        // Bindings are removed only for rows that were deleted.
        target.filter { it in bindings(scope) }.forEach { edit.remove(bindingKey(scope, it)) }
        check(edit.commit())
        return removeDeletedCount(decisions)
    }

    /**
     * Without custom columns only candidates that still match are returned. With them, every owned
     * provider marker for either key must already be a candidate and every candidate must match,
     * or this throws; all candidates are then returned.
     */
    fun healthCleanupRows(scope: String, key: String, legacyKey: String): Set<CalendarRow> {
        val candidates = (bindings(scope) + legacyBindings(scope)).filterTo(linkedSetOf()) {
            it.key == key || it.key == legacyKey
        }
        if (!supportsCustomColumns) return candidates.filterTo(linkedSetOf(), ::matches)
        listOf(key, legacyKey).forEach { marker ->
            ownedMarkerRows(marker).forEach { marked ->
                check(marked in candidates)
            }
            candidates.filter { it.key == marker }.forEach { check(matches(it)) }
        }
        return candidates
    }

    /**
     * With custom columns a stored binding is enough; the provider is not queried.
     */
    fun hasHealthBinding(scope: String, key: String, legacyKey: String): Boolean =
        (bindings(scope) + legacyBindings(scope)).any {
            (it.key == key || it.key == legacyKey) && (supportsCustomColumns || matches(it))
        }

    /**
     * Marker-based selection is used only when markers are reliable; otherwise an empty package is
     * never allowed.
     */
    private fun matchRow(row: CalendarRow): CalendarRowMatch {
        val markerMatch = customMarkerReliable && supportsCustomColumns
        val allowEmpty = markerMatch && allowEmptyMarkerPackage(row.calendar, row.key)
        return calendarRowMatch(markerMatch, packageName, row, allowEmpty) { logMarkerIdentityFallback() }
    }

    private fun logMarkerIdentityFallback() {
        Log.i("TalnoLinCalendar", markerIdentityFallbackLogMessage())
    }

    /**
     * Shared by every store instance in the process.
     */
    private companion object {
        val markerReliability = CalendarMarkerReliability()
        val packageWriteAttempts: MutableSet<Long> = ConcurrentHashMap.newKeySet()
        val packageWriteWarningLogged = AtomicBoolean(false)
        /**
         * Needs exactly 64 lowercase hex characters; uppercase does not match.
         */
        val legacyKeyPattern = Regex("talnolin://health/[0-9a-f]{64}")
        val sourceKeyPattern = Regex("(reminder|care|health)/[0-9a-f]{64}")
    }
}
