/*
 * Stands in for the system calendar provider (authority com.android.calendar, CalendarContract),
 * which Robolectric does not have. It keeps the calendars, events and reminders tables in an
 * in-memory SQLite database under the real column names, and behaves as the provider does for a
 * local account: real row counts, inserts answering content://com.android.calendar/<table>/<id>,
 * a deleted calendar taking its events along, and applyBatch in one transaction.
 */
package com.talnolin.stubs

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Registers the provider and grants both calendar permissions; called where the host is set up. */
fun installSystemCalendarProvider(app: Application) {
    Robolectric.setupContentProvider(SystemCalendarProvider::class.java, CalendarContract.AUTHORITY)
    shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
}

class SystemCalendarProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private val tables = listOf("Calendars", "Events", "Reminders")
    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        // Codes 2n and 2n+1 are table n and one row of it.
        listOf("calendars", "events", "reminders").forEachIndexed { index, path ->
            addURI(CalendarContract.AUTHORITY, path, index * 2)
            addURI(CalendarContract.AUTHORITY, "$path/#", index * 2 + 1)
        }
    }

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE Calendars (${Calendars._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${Calendars.ACCOUNT_NAME} TEXT, ${Calendars.ACCOUNT_TYPE} TEXT, ${Calendars.NAME} TEXT, " +
                "${Calendars.OWNER_ACCOUNT} TEXT, ${Calendars.CALENDAR_DISPLAY_NAME} TEXT, " +
                "${Calendars.CALENDAR_ACCESS_LEVEL} INTEGER, ${Calendars.CALENDAR_COLOR} INTEGER, " +
                "${Calendars.CALENDAR_TIME_ZONE} TEXT, ${Calendars.VISIBLE} INTEGER NOT NULL DEFAULT 1, " +
                "${Calendars.SYNC_EVENTS} INTEGER NOT NULL DEFAULT 0)",
        )
        db.execSQL(
            "CREATE TABLE Events (${Events._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${Events.CALENDAR_ID} INTEGER NOT NULL, ${Events.TITLE} TEXT, ${Events.DTSTART} INTEGER, " +
                "${Events.DTEND} INTEGER, ${Events.EVENT_TIMEZONE} TEXT, ${Events.CUSTOM_APP_URI} TEXT, " +
                "${Events.CUSTOM_APP_PACKAGE} TEXT, ${Events.DELETED} INTEGER NOT NULL DEFAULT 0)",
        )
        db.execSQL(
            "CREATE TABLE Reminders (${Reminders._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${Reminders.EVENT_ID} INTEGER NOT NULL, ${Reminders.MINUTES} INTEGER, ${Reminders.METHOD} INTEGER)",
        )
        // The system provider removes a calendar's events and an event's reminders the same way.
        db.execSQL("CREATE TRIGGER calendar_cleanup DELETE ON Calendars BEGIN DELETE FROM Events WHERE ${Events.CALENDAR_ID} = old.${Calendars._ID}; END")
        db.execSQL("CREATE TRIGGER events_cleanup DELETE ON Events BEGIN DELETE FROM Reminders WHERE ${Reminders.EVENT_ID} = old.${Events._ID}; END")
        return true
    }

    override fun getType(uri: Uri): String? = null

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        permit(Manifest.permission.READ_CALENDAR)
        val (table, where, args) = target(uri, selection, selectionArgs)
        return db.query(table, projection, where, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        permit(Manifest.permission.WRITE_CALENDAR)
        val code = matcher.match(uri)
        require(code >= 0 && code % 2 == 0) { "Unknown URL $uri" }
        val id = db.insertOrThrow(tables[code / 2], null, values ?: ContentValues())
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        permit(Manifest.permission.WRITE_CALENDAR)
        val (table, where, args) = target(uri, selection, selectionArgs)
        return db.update(table, values, where, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        permit(Manifest.permission.WRITE_CALENDAR)
        val (table, where, args) = target(uri, selection, selectionArgs)
        return db.delete(table, where, args)
    }

    // Either every operation applies or none does.
    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> {
        db.beginTransaction()
        try {
            return super.applyBatch(operations).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    // A /# path narrows the caller's selection to that row.
    private fun target(uri: Uri, selection: String?, selectionArgs: Array<String>?): Triple<String, String?, Array<String>?> {
        val code = matcher.match(uri)
        require(code >= 0) { "Unknown URL $uri" }
        if (code % 2 == 0) return Triple(tables[code / 2], selection, selectionArgs)
        val where = "_id = ?" + if (selection.isNullOrBlank()) "" else " AND ($selection)"
        return Triple(tables[code / 2], where, arrayOf(ContentUris.parseId(uri).toString()) + selectionArgs.orEmpty())
    }

    private fun permit(permission: String) {
        if (checkNotNull(context).checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Permission Denial: requires $permission")
        }
    }
}
