package com.talnolin.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.provider.CalendarContract
import com.talnolin.app.HomeModelTesting.PASSWORD
import com.talnolin.app.HomeModelTesting.await
import com.talnolin.app.HomeModelTesting.model
import com.talnolin.app.HomeModelTesting.signIn
import com.talnolin.app.HomeModelTesting.signUp
import com.talnolin.app.data.ReminderDraft
import com.talnolin.app.data.reminderZone
import com.talnolin.app.notify.ReminderAlarmReceiver
import com.talnolin.stubs.installSystemCalendarProvider
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The account page, the family and calendar settings through HomeModel (issue 15). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeModelAccountTest {
    @Before
    fun startBackend() {
        HomeModelTesting.server
    }

    private fun HomeModel.settle(what: String) =
        await(what) { !familyBusy && !accountActionBusy && !busy && !petBusy && !notificationsBusy && !familyActivityLoading }

    /** [applicant] asks to join [owner]'s family bringing [petId]; the owner approves, the applicant confirms. */
    private fun join(model: HomeModel, owner: String, applicant: String, petId: String?) {
        signIn(model, owner)
        model.loadFamily()
        model.settle("family")
        val code = model.familyData!!.getString("inviteCode")
        signIn(model, applicant)
        model.previewFamily(code)
        model.settle("preview")
        assertEquals(model.familyError, "小王的家", model.familyPreview!!.getJSONObject("family").getString("name"))
        model.joinFamily(code, listOfNotNull(petId))
        model.settle("joined")
        val request = model.familyRequests.single()
        signIn(model, owner)
        model.loadFamilyRequests()
        await("requests") { model.familyRequests.isNotEmpty() }
        model.reviewFamilyRequest(request.id, "APPROVE", request.pets.associate { it.id to "APPROVE" }, false)
        model.settle("approved")
        assertEquals(model.familyError, "APPROVED", model.familyRequests.single().status)
        signIn(model, applicant)
        model.confirmFamilyRequest(request.id)
        model.settle("confirmed")
        assertEquals(model.familyError, "已加入新家庭", model.familyMessage)
    }

    @Test
    fun accountProfileAvatarPreferencesPhonePasswordSessionsStorageAndDeletion() {
        val model = model()
        val phone = signUp(model)
        model.saveUserProfile("新昵称", "me@example.com")
        model.settle("profile")
        assertEquals("新昵称", model.user!!.getString("nickname"))
        model.uploadUserAvatar(HomeModelTesting.croppedAvatar())
        await("avatar") { !model.userAvatarBusy }
        assertEquals(model.userAvatarError, "头像已更新", model.userAvatarMessage)
        assertTrue(model.user!!.getString("avatar").isNotBlank())

        model.saveNotificationPrefs(30, "22:00", "07:00")
        await("prefs") { !model.notificationPrefsSaving }
        assertEquals(1, model.notificationPrefsSaveRevision)
        assertEquals("22:00", model().quietStart)
        model.saveNotificationPrefs(15, null, null)
        await("prefs off") { !model.notificationPrefsSaving }
        val restarted = model()
        assertEquals(15, restarted.reminderLeadMinutes)
        assertNull(restarted.quietStart)

        model.sendPhoneBindingCode()
        await("code") { !model.phoneBindingSendingCode }
        model.bindPhoneWithCode(HomeModelTesting.server.lastCode(phone)!!)
        model.settle("phone")
        assertTrue(model.user!!.getBoolean("phoneVerified"))

        model.changePassword("wrong1234", "new12345", "new12345")
        model.settle("refused")
        assertEquals("原密码不正确", model.accountActionError)
        model.changePassword(PASSWORD, "new12345", "new12345")
        model.settle("changed")
        assertEquals("密码已修改", model.accountActionMessage)
        signIn(model, phone, "new12345")

        // A second sign-in, as from another device; the older session is revoked.
        runBlocking { model.api.login(phone, "new12345") }
        model.loadSessions()
        await("sessions") { !model.sessionsBusy }
        assertEquals(2, model.sessions.size)
        model.requestRevokeSessionFromAccount(model.sessions.first().id)
        await("revoked") { model.revokingSessionId == null }
        model.loadSessions()
        await("sessions") { !model.sessionsBusy }
        assertEquals(1, model.sessions.size)

        model.loadStorage()
        await("storage") { !model.storageBusy }
        assertEquals(1, model.storage!!.totalCount)

        model.requestPasswordDelete("new12345")
        model.settle("deleted")
        assertFalse(model.signedIn)
        assertEquals("账号已注销", model.authNotice)
        model.login(phone, "new12345")
        await("refused") { !model.busy }
        assertFalse(model.signedIn)
    }

    @Test
    fun familyInviteJoinSwitchActivitiesAndRemoval() {
        val model = model()
        val applicant = signUp(model, "小李")
        val applicantPet = HomeModelTesting.pet(model, "球球")
        val applicantId = model.user!!.getString("id")
        val owner = signUp(model, "小王")
        HomeModelTesting.pet(model, "咪咪")
        model.loadFamily()
        model.settle("family")
        val firstCode = model.familyData!!.getString("inviteCode")
        model.generateFamilyCode()
        model.settle("rotated")
        assertTrue(firstCode != model.familyData!!.getString("inviteCode"))

        join(model, owner, applicant, applicantPet.id)
        model.settle("joined")
        assertEquals(setOf("咪咪", "球球"), model.pets!!.map { it.name }.toSet())
        val joined = model.familyData!!.getString("id")
        val other = model.families.first { it.getString("id") != joined }.getString("id")
        model.switchFamily(other)
        model.settle("switched")
        assertEquals(other, model.familyData!!.getString("id"))
        assertTrue(model.pets!!.isEmpty())
        model.switchFamily(joined)
        model.settle("switched back")

        signIn(model, owner)
        model.setActivityFilters("PET", "", "")
        model.applyActivityFilters()
        model.settle("activities")
        assertTrue(model.familyActivities.isNotEmpty())
        assertTrue(model.familyActivities.all { it.getString("type") == "PET" })
        val arrival = model.familyActivities.first { it.optString("petId") == applicantPet.id }
        model.openActivity(arrival)
        await("opened") { model.activityOpeningId == null }
        assertEquals("detail", model.route)
        assertEquals(applicantPet.id, model.detailId)

        model.loadFamily()
        model.settle("family")
        assertEquals(2, model.familyData!!.getJSONArray("members").length())
        model.startRemoveMember(applicantId)
        model.settle("removed")
        assertEquals(1, model.familyData!!.getJSONArray("members").length())
    }

    @Test
    fun calendarSettingsEnableSync() {
        installSystemCalendarProvider(RuntimeEnvironment.getApplication())
        val model = model()
        signUp(model)
        val tomorrow = LocalDate.now(reminderZone).plusDays(1).toString()
        runBlocking { model.api.saveReminder(ReminderDraft(title = "驱虫", type = "DEWORMING", date = tomorrow)) }
        // Sync is on by default once the identity is known; switched off, it writes nothing.
        assertTrue(model.calendar.enabled)
        model.calendar.changeEnabled(false)
        await("sync off") { !model.calendar.busy && !model.calendar.enabled }
        model.calendar.changeEnabled(true)
        await("sync enabled") { !model.calendar.busy && model.calendar.enabled }
        val events = RuntimeEnvironment.getApplication().contentResolver
            .query(CalendarContract.Events.CONTENT_URI, null, null, null, null)!!.use { it.count }
        assertEquals(1, events)
    }

    @Test
    fun reminderAlarmsFollowPreferencesAndTheSession() {
        val app = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val model = model()
        signUp(model)
        val due = OffsetDateTime.of(LocalDate.now(reminderZone).plusDays(1), LocalTime.of(9, 0), ZoneOffset.ofHours(8))
        runBlocking { model.api.saveReminder(ReminderDraft(title = "喂药", date = due.toLocalDate().toString(), reminderDays = "0")) }
        // Lead time 30 minutes; quiet hours an hour either side of that moment push it to their end.
        val lead = due.toInstant().minusSeconds(30 * 60)
        val local = lead.atZone(ZoneId.systemDefault()).toLocalTime()
        fun clock(time: LocalTime) = "%02d:%02d".format(time.hour, time.minute)
        model.saveNotificationPrefs(30, clock(local.minusHours(1)), clock(local.plusHours(1)))
        await("alarm set") { alarms.scheduledAlarms.singleOrNull()?.triggerAtTime == lead.plusSeconds(3600).toEpochMilli() }

        ReminderAlarmReceiver().onReceive(app, shadowOf(alarms.scheduledAlarms.single().operation).savedIntent)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)

        model.logout()
        await("alarms cancelled") { alarms.scheduledAlarms.isEmpty() }
    }
}
