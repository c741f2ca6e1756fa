/*
 * Drives TalnoLinCalendar against a Robolectric system calendar provider and a freshly registered
 * account, then reads the Events table back after each action. Each test saves reminders, care
 * tasks or health records through TalnoLinApi and turns syncing on with enable. The calendar
 * launches its work on a scope whose parent is jobs, running on the main dispatcher. Any call that
 * starts work must therefore be followed by settle before the provider or the calendar's message
 * is checked. setUp must run first: it registers the account, saves the pet every item belongs to,
 * and reads the scope string that starts each event marker.
 */
package com.talnolin.app.calendar

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.os.Looper
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import com.talnolin.app.data.CareDraft
import com.talnolin.app.data.HealthDraft
import com.talnolin.app.data.PetDraft
import com.talnolin.app.data.ReminderDraft
import com.talnolin.app.data.TalnoLinApi
import com.talnolin.app.data.reminderZone
import com.talnolin.stubs.Host
import com.talnolin.stubs.installSystemCalendarProvider
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TalnoLinCalendarTest {
    /**
     * Parent of every coroutine the calendar launches. SupervisorJob keeps one failed child from
     * cancelling the rest, and settle watches its children to know when work is done.
     */
    private val jobs = SupervisorJob()
    private lateinit var app: Application
    private lateinit var api: TalnoLinApi
    private lateinit var calendar: TalnoLinCalendar
    private lateinit var scope: String
    private lateinit var petId: String
    /**
     * Every item the helpers save is due on the day after today in reminderZone. The DAILY test
     * derives its next occurrence from this date.
     */
    private val tomorrow = LocalDate.now(reminderZone).plusDays(1).toString()

    @Before
    fun setUp() {
        Host.setUp()
        app = RuntimeEnvironment.getApplication()
        // Installs the calendar provider that events(), appCalendar and the calendar itself reach
        // through the content resolver.
        installSystemCalendarProvider(app)
        api = TalnoLinApi(app)
        runBlocking {
            // A random eight-digit suffix after 139 gives each run's account its own phone number,
            // anywhere from 13910000000 to 13999999999.
            api.register("139" + (10_000_000..99_999_999).random(), "secret123", "家长", "")
            api.me()
            petId = api.save(PetDraft(name = "团子")).id
        }
        // Under Robolectric the main dispatcher only advances when the main looper is idled, which
        // is what settle does.
        calendar = TalnoLinCalendar(app, api, CoroutineScope(jobs + Dispatchers.Main))
        scope = checkNotNull(calendar.identity())
    }

    // Runs the main looper until everything the calendar launched has finished.
    private fun settle() {
        // Stops after 30 000 ms, so a coroutine that never finishes fails the test with an error
        // instead of hanging it.
        val deadline = System.currentTimeMillis() + 30_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            // Checked after every idle pass, so work queued by earlier work still gets run on the
            // next pass before the loop returns.
            if (jobs.children.none { it.isActive }) return
            Thread.sleep(5)
        } while (System.currentTimeMillis() < deadline)
        error("calendar work did not finish")
    }

    // Title, start and calendar of every event, with its marker and package.
    private fun events(): List<List<Any?>> = app.contentResolver.query(
        Events.CONTENT_URI,
        arrayOf(Events.TITLE, Events.DTSTART, Events.CALENDAR_ID, Events.CUSTOM_APP_URI, Events.CUSTOM_APP_PACKAGE),
        null, null, Events._ID,
    )!!.use { c -> List(c.count) { c.moveToNext(); listOf(c.getString(0), c.getLong(1), c.getLong(2), c.getString(3), c.getString(4)) } }

    /**
     * A set of titles lets tests compare content regardless of row order and start times.
     */
    private fun titles() = events().map { it[0] }.toSet()

    /**
     * Inserts a local calendar as a sync-adapter caller, which calendar providers require for
     * inserting Calendars rows. The name is package plus '.' plus name, so with the defaults it
     * looks like one of this app's own calendars. The new row id is read from the last segment of
     * the returned URI.
     */
    private fun appCalendar(name: String, account: String = LUVOW_CALENDAR_ACCOUNT, packageName: String = app.packageName): Long = app.contentResolver.insert(
        Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build(),
        ContentValues().apply {
            put(Calendars.ACCOUNT_NAME, account)
            put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(Calendars.NAME, "$packageName.$name")
            put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER)
        },
    )!!.lastPathSegment!!.toLong()

    /**
     * repeat defaults to NONE, giving a one-time reminder; passing DAILY gives a repeating one.
     */
    private fun reminder(title: String, repeat: String = "NONE") =
        runBlocking { api.saveReminder(ReminderDraft(title = title, petId = petId, date = tomorrow, repeatFreq = repeat)) }

    private fun task(title: String) =
        runBlocking { api.saveCareTask(CareDraft(title = title, petId = petId, dueDate = tomorrow)) }

    private fun health(title: String) =
        runBlocking { api.saveHealth(HealthDraft(petId = petId, title = title, nextDueAt = tomorrow), null) }

    /**
     * Turning sync on starts background work, so the helper waits for it before returning.
     */
    private fun enable() {
        calendar.changeEnabled(true)
        settle()
    }

    @Test
    fun enablingWritesPendingItemsWithMarkersAndDisablingKeepsThem() {
        reminder("喂药")
        task("洗澡")
        health("疫苗")
        // A completed reminder gets no event: only the three pending items appear in the expected
        // titles.
        runBlocking { api.completeReminder(reminder("已办").id) }
        enable()
        // Each title is the pet name and the item title joined by ' · '.
        assertEquals(setOf("团子 · 喂药", "团子 · 洗澡", "团子 · 疫苗"), titles())
        // Every event's marker starts with this account's scope and names the app's own package.
        assertTrue(events().all { (it[3] as String).startsWith("talnolin://calendar/$scope/") && it[4] == app.packageName })
        // The message starts with the number of events written, here 3.
        assertTrue(calendar.enabled && calendar.message.startsWith("已同步 3 条"))

        // Turning sync off stops syncing but leaves all three events in place.
        calendar.changeEnabled(false)
        settle()
        assertEquals(3, events().size)
        assertEquals("已停止同步，已写入的日历事件保留。", calendar.message)
        assertTrue(!calendar.enabled)
    }

    @Test
    fun savingCompletingAndDeletingItemsUpdatesTheirEvents() {
        val daily = reminder("喂药", "DAILY")
        val bath = task("洗澡")
        enable()

        // Passing the saved copy replaces the title of the existing event instead of adding a
        // second one.
        calendar.reminder(scope, runBlocking { api.saveReminder(ReminderDraft.fromReminder(daily, true).copy(title = "喂药两次")) })
        settle()
        assertEquals(setOf("团子 · 喂药两次", "团子 · 洗澡"), titles())

        // The completed occurrence's event gives way to the next one, a day later.
        calendar.completedReminder(scope, runBlocking { api.completeReminder(daily.id) })
        settle()
        // Expected start of the next occurrence as epoch millis: the day after tomorrow at 09:00
        // in reminderZone. It must be the only start left for this reminder's title.
        val next = ZonedDateTime.of(LocalDate.parse(tomorrow).plusDays(1).atTime(9, 0), reminderZone).toInstant().toEpochMilli()
        assertEquals(listOf(next), events().filter { it[0] == "团子 · 喂药两次" }.map { it[1] })

        runBlocking { api.deleteCareTask(bath.id) }
        // The server delete comes first, then the calendar is told the kind "care" and the id,
        // after which the event is gone.
        calendar.deleted(scope, "care", bath.id)
        settle()
        assertEquals(setOf("团子 · 喂药两次"), titles())
    }

    @Test
    fun switchingAnItemOffRemovesItsEvent() {
        val bath = task("洗澡")
        reminder("喂药")
        enable()
        // An empty return means the choice was saved with no message, unlike the text returned in
        // the permission test below.
        assertEquals("", calendar.saveCareChoice(identity = scope, task = bath, enabled = false))
        settle()
        assertEquals(setOf("团子 · 喂药"), titles())
        // The off choice is remembered per kind and id.
        assertTrue(!calendar.itemEnabled("care", bath.id))
    }

    @Test
    fun clearingRemovesTheWrittenEvents() {
        reminder("喂药")
        task("洗澡")
        enable()
        // Previewing only counts the events; confirmClear deletes them.
        calendar.previewClear()
        settle()
        assertEquals(2, calendar.clearCount)
        calendar.confirmClear()
        settle()
        assertEquals(emptyList<Any>(), events())
        assertEquals("已清理 2 条历史残留日历事件，当前 0 条。", calendar.message)
    }

    @Test
    fun deletedHealthRecordLosesItsEvent() {
        val record = health("疫苗")
        reminder("喂药")
        enable()
        runBlocking {
            // Order matters: prepareHealthDelete before the server delete, then healthDeleted,
            // which returns an empty message. No settle follows, so the event is already gone when
            // healthDeleted returns.
            assertTrue(calendar.prepareHealthDelete(scope, record))
            api.deleteHealth(record.id)
            assertEquals("", calendar.healthDeleted(scope, record))
        }
        assertEquals(setOf("团子 · 喂药"), titles())
    }

    @Test
    fun aCalendarAnEarlierVersionLeftIsClaimedAndRenamed() {
        // Two calendars on the account name TalnoLin: the first named for the package that the
        // event below also carries, the second named for com.other.app.
        val earlier = appCalendar(UUID.randomUUID().toString(), "TalnoLin", "com.luvow.app")
        val foreign = appCalendar(UUID.randomUUID().toString(), "TalnoLin", "com.other.app")
        val feeding = reminder("喂药")
        // That version's event for the reminder, with this account's marker.
        app.contentResolver.insert(Events.CONTENT_URI, ContentValues().apply {
            put(Events.CALENDAR_ID, earlier)
            put(Events.TITLE, "团子 · 喂药")
            // The calendar's own key for this scope and reminder, so the inserted event matches
            // the reminder saved above.
            put(Events.CUSTOM_APP_URI, calendar.key(scope, "reminder", feeding.id))
            put(Events.CUSTOM_APP_PACKAGE, "com.luvow.app")
        })
        enable()
        fun account(id: Long) = app.contentResolver.query(Calendars.CONTENT_URI, arrayOf(Calendars.ACCOUNT_NAME), "${Calendars._ID} = ?", arrayOf("$id"), null)!!
            .use { it.moveToFirst(); it.getString(0) }
        // After enabling, the first calendar has been moved to LUVOW_CALENDAR_ACCOUNT, while the
        // one named for com.other.app keeps TalnoLin.
        assertEquals(listOf(LUVOW_CALENDAR_ACCOUNT, "TalnoLin"), listOf(account(earlier), account(foreign)))
        // Only one event exists, and it sits in the claimed calendar.
        assertEquals(listOf(earlier), events().map { it[2] })
    }

    @Test
    fun ambiguousAppCalendarsAskTheUserAndThePickedOneIsRebuilt() {
        // Two calendars that both look like this app's own leave the choice open, so enabling
        // writes nothing and asks the user to pick.
        appCalendar("a")
        val picked = appCalendar("b")
        reminder("喂药")
        enable()
        assertEquals("请选择要用于当前账号和家庭的栖余日历。", calendar.message)
        assertEquals(emptyList<Any>(), events())

        // Picks the candidate by row id. The reminder's event then lands in that calendar, and the
        // candidate list is emptied.
        calendar.selectCalendar(calendar.calendarSelectionCandidates.single { it.account.id == picked })
        settle()
        assertEquals(listOf(picked), events().map { it[2] })
        assertTrue(calendar.calendarSelectionCandidates.isEmpty())
    }

    @Test
    fun emptyDuplicateAppCalendarsAreFoundAndRemoved() {
        reminder("喂药")
        enable()
        // Added after enabling, so the calendar already in use keeps the event and this one is
        // empty.
        val duplicate = appCalendar("spare")
        calendar.scanEmptyCalendars()
        settle()
        assertEquals(listOf(duplicate), calendar.emptyCalendars.map { it.id })

        calendar.previewEmptyCalendarCleanup()
        settle()
        calendar.confirmEmptyCalendarCleanup()
        settle()
        assertEquals("已逐条清理 1 个空栖侣日历。", calendar.message)
        assertTrue(calendar.emptyCalendars.isEmpty())
        // Only the calendar in use remains, still holding its single event.
        val left = app.contentResolver.query(Calendars.CONTENT_URI, arrayOf(Calendars._ID), null, null, null)!!.use { it.count }
        assertEquals(1, left)
        assertEquals(1, events().size)
    }

    @Test
    fun withoutPermissionNothingIsWrittenAndTheMessageSaysSo() {
        val pill = reminder("喂药")
        // Permissions are denied before enabling so the calendar cannot write anything.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        enable()
        assertEquals("系统日历未授权或权限已撤销。应用内提醒仍可使用。", calendar.message)
        // Switching an item on without permission keeps the in-app record and returns a message
        // saying permission is missing.
        assertEquals("未获日历权限，已保留应用内记录。", calendar.saveReminderChoice(scope, pill, true))
        settle()
        // Granted back before reading the provider, which shows nothing was written.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        assertEquals(emptyList<Any>(), events())
    }
}
