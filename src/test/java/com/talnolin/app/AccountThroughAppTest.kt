/*
 * Drives the account tab of MainActivity end to end against the backend from Host.setUp. The tests
 * cover profile, avatar, storage, theme and push settings; phone verification, password change,
 * device sessions, the legal page, logout and account deletion; and the system calendar settings.
 * Each test registers its phone number through TalnoLinApi, signs in on the login screen and opens
 * 我的, so the UI starts from a real session. A few steps skip the UI: Robolectric shadows answer
 * the photo picker and the permission prompt, and a raw HTTP call logs in a second device.
 */
package com.talnolin.app

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.talnolin.app.calendar.LUVOW_CALENDAR_ACCOUNT
import com.talnolin.app.data.PASSWORD
import com.talnolin.app.data.ReminderDraft
import com.talnolin.app.data.TalnoLinApi
import com.talnolin.app.data.newPhone
import com.talnolin.app.data.reminderZone
import com.talnolin.stubs.BackendServer
import com.talnolin.stubs.Host
import com.talnolin.stubs.PickedPhotos
import com.talnolin.stubs.installSystemCalendarProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The account page and its settings sheet, driven from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountThroughAppTest {
    /**
     * Kept from setUp so tests can read the last code sent to a phone and the backend's base URL
     * for direct HTTP calls.
     */
    private lateinit var server: BackendServer
    /**
     * A getter, so each use reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Drawn once per instance; JUnit makes a new instance for each test, so each test registers
     * with its own value from newPhone.
     */
    private val phone = newPhone()

    @Before
    fun startBackend() {
        // Runs before every test, so each one works against a backend set up for it.
        server = Host.setUp()
    }

    /** Registers through the API, signs in on the login screen and opens the account tab. */
    private fun accountPage(): Screen {
        // Starts signed out so the sign-in below goes through the login form.
        val screen = Screen().apply { signedOut() }
        runBlocking { TalnoLinApi(app).register(phone, PASSWORD, "小主", "") }
        screen.logIn(phone, PASSWORD)
        screen.click("我的")
        // Waiting for 个人资料 hands callers a page that has finished loading.
        screen.await("个人资料")
        return screen
    }

    /**
     * Settings rows sit behind the 设置 entry, so each call opens it before tapping the row.
     */
    private fun Screen.settings(row: String) {
        click("设置")
        click(row)
    }

    @Test
    fun profileAvatarStorageThemeAndPushPreferences() {
        val screen = accountPage()
        screen.click("编辑资料")
        screen.type("昵称", "新昵称")
        screen.type("邮箱", "me@example.com")
        screen.click("\u4fdd\u5b58")
        // Both edited values must be shown before the avatar step starts.
        screen.await("me@example.com")
        screen.await("新昵称")

        // A 400 by 300 single-colour PNG serves as the picked photo.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(240, 160, 80)) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        screen.click("\u66f4\u6362\u5934\u50cf")
        // Peeking reads the picker request the avatar button started without removing it; its
        // intent is then answered with RESULT_OK and the photo's URI from PickedPhotos.
        val picker = shadowOf(screen.activity).peekNextStartedActivityForResult()
        shadowOf(screen.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(PickedPhotos.pick("image/png", png)))
        screen.click("确认裁剪")
        screen.await("头像已更新")
        // The screenshot is taken once the new avatar is in place.
        screen.shot(File("target/screens/account.png"))

        screen.settings("数据与存储")
        // Storage counts exactly one file, the uploaded avatar.
        screen.await("共 1 个文件")
        screen.await("用户头像")

        screen.settings("深色")
        // The last node with text 深色 is taken as the option just chosen; its selection may be
        // reported by an ancestor, so the chain of parents is searched for Selected true.
        val dark = screen.nodes().last { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "深色" } == true }
        assertTrue(generateSequence(dark) { it.parent }.any { it.config.getOrNull(SemanticsProperties.Selected) == true })

        // Push is on for a new account; turning it back on needs the notification permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        screen.click("推送管理")
        screen.await("系统推送")
        // The first tick turns push off and the second turns it back on, which needs the
        // permission granted above.
        screen.tick()
        screen.await("已关闭系统推送")
        screen.tick()
        screen.await("已开启系统推送")
        screen.click("60分")
        // The second switch turns quiet hours on, with their default times.
        screen.nodes().filter { SemanticsProperties.ToggleableState in it.config }[1].config[SemanticsActions.OnClick].action?.invoke()
        screen.click("保存")
        // The sheet closes once the preferences are saved.
        screen.await("免打扰时段", gone = true)
        screen.click("推送管理")
        // Reopening shows 开始时间, so quiet hours were saved as on.
        screen.await("开始时间")
    }

    @Test
    fun phonePasswordSessionsLegalLogoutAndDeletion() {
        val screen = accountPage()
        screen.settings("验证手机号")
        screen.click("获取验证码")
        screen.await("验证码已发送")
        // The code is read from the backend's record for this phone; the non-null assertion fails
        // the test if none was sent.
        screen.type("验证码", server.lastCode(phone)!!)
        screen.click("验证")
        screen.settings("修改密码")
        // The password sheet shows the phone as verified, confirming the previous step.
        screen.await("已验证 $phone")

        screen.type("当前密码", PASSWORD)
        screen.type("新密码", "new12345")
        screen.type("确认新密码", "new54321")
        screen.click("确认修改")
        // A mismatched confirmation is refused with its message; retyping only the confirmation
        // field then lets the change through.
        screen.await("两次输入的新密码不一致")
        screen.type("确认新密码", "new12345")
        screen.click("确认修改")
        screen.await("密码已修改")

        // The new password signs in; the old session ended with the logout.
        screen.click("退出登录")
        screen.click("退出")
        // Only the new password is used here, so a successful login shows the change took effect.
        screen.logIn(phone, "new12345")
        screen.click("我的")

        // Another device signs in; its row goes when revoked.
        (URL(server.baseUrl() + "/api/v1/auth/login").openConnection() as HttpURLConnection).run {
            // This connection logs in as a second device; its User-Agent Tablet is the name the
            // device list shows later, and the 200 confirms the login.
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", "Tablet")
            // The body carries account and password as JSON; use closes the output stream once
            // written.
            outputStream.use { it.write(JSONObject().put("account", phone).put("password", "new12345").toString().toByteArray()) }
            assertEquals(200, responseCode)
        }
        screen.settings("登录设备")
        screen.await("Tablet")
        screen.click("\u9000\u51fa")
        screen.await("已移除该设备的登录")
        // Revoking must remove the row, checked both by the message and by has returning false.
        assertFalse(screen.has("Tablet"))
        // The sheet is closed by its accessibility label before the about page opens.
        screen.click("Close sheet")

        screen.click("关于栖侣")
        screen.click("《用户协议》")
        screen.await("用户服务协议")
        screen.click("返回")

        screen.settings("注销账号")
        screen.type("当前密码", "new12345")
        screen.click("注销")
        screen.await("账号已注销")
        screen.logIn(phone, "new12345")
        // The same credentials are refused after deletion, so the account itself is gone, not just
        // the session.
        screen.await("手机号或密码错误")
    }

    @Test
    fun calendarSettingsSyncAChosenCalendarAndClearItsEvents() {
        // Installs a calendar provider so the CalendarContract URIs below resolve under
        // Robolectric.
        installSystemCalendarProvider(app)
        // Two calendars of the app's own: which one to use is the user's choice.
        val calendars = List(2) { n ->
            app.contentResolver.insert(
                Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build(),
                ContentValues().apply {
                    // Inserting as a sync adapter lets these rows carry the app's calendar account
                    // name with the local account type.
                    put(Calendars.ACCOUNT_NAME, LUVOW_CALENDAR_ACCOUNT)
                    put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                    // Names differ by index; the id from the insert URI's last segment is the
                    // number the UI shows after #.
                    put(Calendars.NAME, "${app.packageName}.$n")
                    put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER)
                },
            )!!.lastPathSegment!!
        }
        // One calendar id per stored event, so assertions see both how many events exist and where
        // each one lives.
        fun events() = app.contentResolver.query(Events.CONTENT_URI, arrayOf(Events.CALENDAR_ID), null, null, null)!!
            .use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        val screen = accountPage()
        // A reminder due tomorrow in reminderZone gives sync exactly one event to write.
        runBlocking { TalnoLinApi(app).saveReminder(ReminderDraft(title = "驱虫", type = "DEWORMING", date = LocalDate.now(reminderZone).plusDays(1).toString())) }
        // Permission refused at the system prompt: the sheet says so and sync waits for it.
        val calendarPermissions = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // Denied first so the in-app request takes the refused path.
        shadowOf(app).denyPermissions(*calendarPermissions)
        screen.settings("系统日历")
        screen.click("授权日历")
        val asked = shadowOf(screen.activity).lastRequestedPermission
        // The request the activity made is answered by hand with both permissions denied, as the
        // system prompt would answer it.
        screen.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        screen.await("系统日历未授权。应用内提醒仍可使用。")
        shadowOf(app).grantPermissions(*calendarPermissions)
        screen.tick()
        // With permission granted, the first tick reports sync stopped and the second turns it
        // back on.
        screen.await("已停止同步")
        screen.shot(File("target/screens/calendar.png"))
        screen.tick()
        screen.click("栖侣日历 #${calendars[1]}")
        screen.click("删除日历")
        screen.await("已同步 1 条")
        // The one event was written to the second calendar, the one picked above.
        assertEquals(listOf(calendars[1]), events())

        screen.click("清空已写入事件")
        // Clearing first warns with the count of events to remove, then deletes that one event and
        // leaves the provider empty.
        screen.await("将移除当前账号与家庭的 1 条已核对事件。")
        screen.click("清空")
        screen.await("已清理 1 条")
        assertEquals(emptyList<String>(), events())
    }
}
