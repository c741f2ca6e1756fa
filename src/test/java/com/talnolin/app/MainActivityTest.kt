/*
 * Drives MainActivity through Screen against a backend started before each test. The tests cover
 * sign-in errors and a legal page, registration with a mismatched confirmation, password reset
 * with the code the backend records, the home dashboard with system calendar sync, and back
 * navigation with a discard prompt. home seeds data through a receiver lambda on a freshly
 * registered api, logs it out, signs in on the login screen and waits for the greeting.
 */
package com.talnolin.app

import android.provider.CalendarContract.Events
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.talnolin.app.data.FinanceDraft
import com.talnolin.app.data.PASSWORD
import com.talnolin.app.data.PetDraft
import com.talnolin.app.data.ReminderDraft
import com.talnolin.app.data.TalnoLinApi
import com.talnolin.app.data.newPhone
import com.talnolin.app.data.reminderZone
import com.talnolin.stubs.BackendServer
import com.talnolin.stubs.Host
import com.talnolin.stubs.installSystemCalendarProvider
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The app as MainActivity opens it, driven through its screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Kept so the reset test can read the last code issued to a phone.
     */
    private lateinit var server: BackendServer

    @Before
    fun startBackend() {
        server = Host.setUp()
    }

    /** An account made through the API, signed out again. */
    private fun account(phone: String = newPhone()) = TalnoLinApi(RuntimeEnvironment.getApplication()).also {
        runBlocking { it.register(phone, PASSWORD, "小主", "") }
    }

    /** Home of a new account with the data [setUp] makes, reached through the login screen. */
    private fun home(setUp: suspend TalnoLinApi.() -> Unit = {}): Screen {
        val phone = newPhone()
        // setUp runs as an extension on the new account's api, so it can call save, saveReminder
        // and the like directly before the logout.
        runBlocking { account(phone).apply { setUp() }.logout() }
        return Screen().apply { signedOut() }.apply {
            logIn(phone, PASSWORD)
            await("你好，小主")
        }
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndALegalPageOpensFromLogin() {
        val screen = Screen().apply { signedOut() }
        // The shipped settings switch one-tap phone sign-in off.
        assertFalse(screen.has("融合认证"))
        // An unregistered phone fails sign-in, and the server's message must appear.
        screen.logIn(newPhone(), "wrong12345")
        screen.await("手机号或密码错误")
        screen.click("《用户协议》")
        screen.await("返回")
        // On the legal page the forgot-password link must be gone; the text dump serves as the
        // failure message.
        assertTrue(screen.texts().toString(), !screen.has("忘记密码？"))
    }

    @Test
    fun registerThenLogOutAndLogInAgain() {
        val screen = Screen().apply { signedOut() }
        val phone = newPhone()
        screen.click("没有账号？注册")
        screen.type("昵称", "小主")
        screen.type("手机号", phone)
        screen.type("密码（", PASSWORD)
        // The confirmation differs from PASSWORD, so the first 注册 must be refused with the
        // mismatch message.
        screen.type("确认密码", "abc12346")
        screen.tick()
        screen.click("注册")
        screen.await("两次输入的密码不一致")
        screen.type("确认密码", PASSWORD)
        screen.click("注册")
        screen.await("你好，小主")

        screen.click("我的")
        screen.click("设置")
        screen.click("退出登录")
        screen.click("退出")
        screen.await("已安全退出登录")
        screen.logIn(phone, PASSWORD)
        screen.await("你好，小主")
    }

    @Test
    fun passwordResetWithTheSentCodeThenLogInWithTheNewPassword() {
        val phone = newPhone()
        runBlocking { account(phone).logout() }
        val screen = Screen().apply { signedOut() }
        screen.click("忘记密码？")
        screen.type("手机号", phone)
        screen.click("获取验证码")
        screen.await("验证码已发送")
        // lastCode gives the code the backend issued to this phone.
        screen.type("验证码", server.lastCode(phone)!!)
        // The confirmation's label holds "新密码" too: the new password is the third field.
        screen.nodes().filter { SemanticsActions.SetText in it.config }[2].config[SemanticsActions.SetText].action!!(AnnotatedString("new12345"))
        screen.type("确认新密码", "new12345")
        screen.click("重置密码")
        screen.await("忘记密码？")
        screen.logIn(phone, "new12345")
        screen.await("你好，小主")
    }

    @Test
    fun homeShowsTheDashboardAndCompletesAReminder() {
        val app = RuntimeEnvironment.getApplication()
        // Installs a calendar provider, so the sync writes events that the test can query.
        installSystemCalendarProvider(app)
        // todayWithTimeLeft keeps midnight from falling inside the test, so the daily reminder's
        // today stays today.
        val today = HomeModelTesting.todayWithTimeLeft()
        val screen = home {
            val pet = save(PetDraft(name = "豆豆", species = "DOG"))
            saveReminder(ReminderDraft(title = "洗澡", type = "BATH", petId = pet.id, date = today.toString(), repeatFreq = "DAILY"))
            // The 食品 expense category must exist; ¥36 spent there makes both the month's total and
            // its top category.
            val food = financeCategories("EXPENSE").first { it.name == "食品" }
            saveFinance(FinanceDraft(categoryId = food.id, amount = "36", petId = pet.id))
        }
        screen.await("洗澡")
        screen.await("本月支出 ¥36.00")
        screen.await("主要花在「食品」")
        screen.shot(File("target/screens/home.png"))
        // Sync with the system calendar, on by default, switched off and on again in the settings.
        screen.click("我的")
        screen.click("设置")
        // Sync starts on, so the first tick stops it and the second turns it back on, syncing the
        // one reminder.
        screen.click("系统日历")
        screen.tick()
        screen.await("已停止同步")
        screen.tick()
        screen.await("已同步 1 条")
        // Lists the start times of events titled with the pet and the reminder, one per occurrence
        // held in the calendar.
        fun starts() = app.contentResolver.query(Events.CONTENT_URI, arrayOf(Events.DTSTART), "${Events.TITLE} = ?", arrayOf("豆豆 · 洗澡"), null)!!
            .use { c -> List(c.count) { c.moveToNext(); c.getLong(0) } }
        // 09:00 in reminderZone as epoch milliseconds, the start each synced occurrence is
        // expected to have.
        fun nine(day: LocalDate) = day.atTime(9, 0).atZone(reminderZone).toInstant().toEpochMilli()
        assertEquals(listOf(nine(today)), starts())
        screen.click("首页")
        // The card's button: a tip's text also holds the word.
        screen.nodes().last { it.config.getOrNull(SemanticsProperties.Text)?.singleOrNull()?.text == "完成" }
            .parent!!.config[SemanticsActions.OnClick].action!!()
        screen.await("今天暂无待办")
        assertFalse(screen.has("洗澡"))
        // The completed occurrence's event gives way to tomorrow's.
        HomeModelTesting.await("calendar synced") { starts() == listOf(nine(today.plusDays(1))) }
    }

    @Test
    fun bottomBarAndBackMoveBetweenPagesAndAnEditedFormAsksBeforeLeaving() {
        val screen = home()
        // Back goes through the activity's dispatcher, then idles so the screen settles.
        val back = { screen.activity.onBackPressedDispatcher.onBackPressed(); screen.idle() }
        screen.click("账本")
        screen.await("宠物账本")
        back()
        screen.await("你好，小主")
        screen.click("宠物")
        screen.await("我的宠物")

        screen.click("添加宠物")
        screen.type("备注", "怕打雷")
        // Back from an edited form must ask first: 继续编辑 keeps the typed note, and 放弃 leaves the
        // form and drops the note.
        back()
        screen.click("继续编辑")
        assertTrue(screen.has("怕打雷"))
        back()
        screen.click("放弃")
        screen.await("我的宠物")
        assertFalse(screen.has("怕打雷"))
    }
}
