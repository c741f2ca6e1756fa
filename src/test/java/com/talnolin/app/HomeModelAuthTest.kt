package com.talnolin.app

import com.talnolin.app.HomeModelTesting.PASSWORD
import com.talnolin.app.HomeModelTesting.await
import com.talnolin.app.HomeModelTesting.model
import com.talnolin.app.HomeModelTesting.signIn
import com.talnolin.app.HomeModelTesting.signUp
import com.talnolin.app.data.ReminderDraft
import com.talnolin.app.data.reminderZone
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in, registration, password reset, the home screen's data and the theme (issue 9). */
@RunWith(RobolectricTestRunner::class)
class HomeModelAuthTest {
    @Before
    fun startBackend() {
        HomeModelTesting.server
    }

    @Test
    fun registerThenLogInRestoreAndLogOut() {
        val model = model()
        assertFalse(model.signedIn)
        val phone = HomeModelTesting.newPhone()
        model.register(phone, PASSWORD, "abc12346", "小主", "")
        assertEquals("两次输入的密码不一致", model.error)
        assertFalse(model.signedIn)
        model.register(phone, PASSWORD, PASSWORD, "小主", "")
        await("registered") { model.signedIn && model.data != null }
        assertEquals("小主", model.data?.optJSONObject("user")?.optString("nickname"))

        // A restart finds the saved session.
        val restarted = model()
        assertTrue(restarted.signedIn)
        restarted.logout()
        await("logged out") { !restarted.signedIn && !restarted.busy }
        assertEquals("已安全退出登录", restarted.authNotice)
        assertFalse(model().signedIn)

        val again = model()
        again.login(phone, "wrong12345")
        await("refused") { !again.busy }
        assertFalse(again.signedIn)
        assertNotEquals("", again.error)
        signIn(again, phone)
    }

    @Test
    fun passwordResetWithTheIssuedCode() {
        val model = model()
        val phone = signUp(model)
        model.logout()
        await("logged out") { !model.signedIn }

        model.sendPasswordResetCode(phone)
        await("code sent") { !model.passwordResetSendingCode }
        assertEquals("", model.passwordResetError)
        assertTrue(model.passwordResetCooldownUntil > System.currentTimeMillis())
        model.resetPassword(phone, "000000", "new12345", "new12345")
        await("wrong code refused") { !model.passwordResetBusy }
        assertNotEquals("", model.passwordResetError)
        model.resetPassword(phone, HomeModelTesting.server.lastCode(phone)!!, "new12345", "new12345")
        await("reset") { !model.passwordResetBusy }
        assertEquals(1, model.passwordResetSuccessTick)
        signIn(model, phone, "new12345")
    }

    @Test
    fun homeLoadsAndCompletesAReminder() {
        val model = model()
        signUp(model)
        val pet = HomeModelTesting.pet(model, "豆豆")
        val tomorrow = LocalDate.now(reminderZone).plusDays(1).toString()
        val reminder = runBlocking { model.api.saveReminder(ReminderDraft(title = "洗澡", type = "BATH", petId = pet.id, date = tomorrow)) }
        model.reloadHome()
        await("home loaded") { !model.busy }
        assertEquals("豆豆", model.data!!.getJSONArray("pets").getJSONObject(0).optString("name"))
        assertTrue(reminder.id in model.data!!.getJSONArray("upcoming").ids())

        model.completeReminder(reminder.id)
        await("completed") { !model.busy && reminder.id !in model.data!!.getJSONArray("upcoming").ids() }
    }

    @Test
    fun themeModeIsKept() {
        model().setThemeMode(ThemeMode.DARK)
        assertEquals(ThemeMode.DARK, model().themeMode)
        model().setThemeMode("sepia")
        assertEquals(ThemeMode.SYSTEM, model().themeMode)
    }

    private fun JSONArray.ids() = (0 until length()).map { getJSONObject(it).optString("id") }
}
