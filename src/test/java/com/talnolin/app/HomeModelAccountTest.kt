/*
 * Exercises HomeModel against the backend from HomeModelTesting: notification preferences and a
 * password check, an owner removing a member, and reminder alarms driven by preferences and the
 * session. Every test makes models through model(), which waits for session restore, and switches
 * accounts with signIn and signUp, which sign out first. After each action, the settle extension
 * polls the main looper until all the model's busy and loading flags have dropped. join chains two
 * accounts through preview, request, approval and confirmation, so the family gains a second
 * member.
 */
package com.talnolin.app

import android.app.AlarmManager
import android.app.NotificationManager
import com.talnolin.app.HomeModelTesting.await
import com.talnolin.app.HomeModelTesting.model
import com.talnolin.app.HomeModelTesting.signIn
import com.talnolin.app.HomeModelTesting.signUp
import com.talnolin.app.data.ReminderDraft
import com.talnolin.app.data.reminderZone
import com.talnolin.app.notify.ReminderAlarmReceiver
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Preference and password rules, member removal and alarms through HomeModel; the account, family, notification and calendar jobs run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeModelAccountTest {
    @Before
    fun startBackend() {
        // Reading server runs Host.setUp(), so the backend is up before any model is made.
        HomeModelTesting.server
    }

    /**
     * Polls until none of these busy or loading flags is set, naming the step in the timeout
     * message.
     */
    private fun HomeModel.settle(what: String) =
        await(what) { !familyBusy && !accountActionBusy && !busy && !petBusy && !notificationsBusy && !familyActivityLoading }

    /** [applicant] asks to join [owner]'s family bringing [petId]; the owner approves, the applicant confirms. */
    private fun join(model: HomeModel, owner: String, applicant: String, petId: String?) {
        signIn(model, owner)
        model.loadFamily()
        model.settle("family")
        // The invite code comes from the owner's loaded family JSON; the applicant previews it and
        // must see the family's name.
        val code = model.familyData!!.getString("inviteCode")
        signIn(model, applicant)
        model.previewFamily(code)
        model.settle("preview")
        // familyError is passed as the assertion message here and below, so a failing step reports
        // the model's error.
        assertEquals(model.familyError, "小王的家", model.familyPreview!!.getJSONObject("family").getString("name"))
        model.joinFamily(code, listOfNotNull(petId))
        model.settle("joined")
        // The request just made is the applicant's only one; its id and pets are kept for the
        // owner's review and the applicant's confirmation.
        val request = model.familyRequests.single()
        signIn(model, owner)
        model.loadFamilyRequests()
        // Waits on the request list itself, not on the busy flags.
        await("requests") { model.familyRequests.isNotEmpty() }
        // Each brought pet is approved by id; with a null petId the list is empty, and so is this
        // map.
        model.reviewFamilyRequest(request.id, "APPROVE", request.pets.associate { it.id to "APPROVE" }, false)
        model.settle("approved")
        assertEquals(model.familyError, "APPROVED", model.familyRequests.single().status)
        signIn(model, applicant)
        model.confirmFamilyRequest(request.id)
        model.settle("confirmed")
        assertEquals(model.familyError, "已加入新家庭", model.familyMessage)
    }

    @Test
    fun notificationPrefsOutliveARestartAndAWrongOldPasswordIsRefused() {
        val model = model()
        signUp(model)
        model.saveNotificationPrefs(30, "22:00", "07:00")
        await("prefs") { !model.notificationPrefsSaving }
        // The first save gives revision 1, and a model made afterwards already reads 22:00, so the
        // preferences outlive this model.
        assertEquals(1, model.notificationPrefsSaveRevision)
        assertEquals("22:00", model().quietStart)
        // Null quiet hours switch them off; a restarted model then reads a lead of 15 minutes and
        // no quiet start.
        model.saveNotificationPrefs(15, null, null)
        await("prefs off") { !model.notificationPrefsSaving }
        val restarted = model()
        assertEquals(15, restarted.reminderLeadMinutes)
        assertNull(restarted.quietStart)

        // The old password is wrong, so the refusal must surface as accountActionError.
        model.changePassword("wrong1234", "new12345", "new12345")
        model.settle("refused")
        assertEquals("原密码不正确", model.accountActionError)
    }

    /** The account page offers no member list; removal is the model's alone. */
    @Test
    fun theOwnerRemovesAMember() {
        val model = model()
        // The applicant's id is read while the applicant is signed in; the owner signs up second.
        val applicant = signUp(model, "小李")
        val applicantId = model.user!!.getString("id")
        val owner = signUp(model, "小王")
        join(model, owner, applicant, null)
        signIn(model, owner)
        model.loadFamily()
        model.settle("family")
        assertEquals(2, model.familyData!!.getJSONArray("members").length())
        // The member count goes from 2 to 1 once the removal settles.
        model.startRemoveMember(applicantId)
        model.settle("removed")
        assertEquals(1, model.familyData!!.getJSONArray("members").length())
    }

    @Test
    fun reminderAlarmsFollowPreferencesAndTheSession() {
        val app = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val model = model()
        signUp(model)
        // Due at 09:00 tomorrow by reminderZone's date, at offset +8.
        val due = OffsetDateTime.of(LocalDate.now(reminderZone).plusDays(1), LocalTime.of(9, 0), ZoneOffset.ofHours(8))
        runBlocking { model.api.saveReminder(ReminderDraft(title = "喂药", date = due.toLocalDate().toString(), reminderDays = "0")) }
        // Lead time 30 minutes; quiet hours an hour either side of that moment push it to their end.
        val lead = due.toInstant().minusSeconds(30 * 60)
        // Quiet hours are written in the device's local time, so the lead moment is converted with
        // systemDefault. If the lead falls at 08:30 local, quiet runs from 07:30 to 09:30, and the
        // alarm must sit at 09:30, which is the lead plus 3600 s.
        val local = lead.atZone(ZoneId.systemDefault()).toLocalTime()
        fun clock(time: LocalTime) = "%02d:%02d".format(time.hour, time.minute)
        model.saveNotificationPrefs(30, clock(local.minusHours(1)), clock(local.plusHours(1)))
        // Waits until exactly one alarm is scheduled, at the end of the quiet hours.
        await("alarm set") { alarms.scheduledAlarms.singleOrNull()?.triggerAtTime == lead.plusSeconds(3600).toEpochMilli() }

        // Hands the scheduled PendingIntent's saved intent straight to the receiver; the one
        // notification it posts must open MainActivity.
        ReminderAlarmReceiver().onReceive(app, shadowOf(alarms.scheduledAlarms.single().operation).savedIntent)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)

        // Logging out must cancel every scheduled alarm.
        model.logout()
        await("alarms cancelled") { alarms.scheduledAlarms.isEmpty() }
    }
}
