package com.talnolin.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import com.talnolin.app.data.TalnoLinApi
import com.talnolin.stubs.BackendServer
import com.talnolin.stubs.Host
import com.talnolin.stubs.PickedPhotos
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The account page and its settings sheet, driven from MainActivity (issue 18). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountThroughAppTest {
    private lateinit var server: BackendServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val phone = "139" + Random.nextInt(10_000_000, 99_999_999)

    @Before
    fun startBackend() {
        server = Host.setUp()
    }

    /** Registers through the API (the app starts in that session) and opens the account tab. */
    private fun accountPage(): Screen {
        runBlocking { TalnoLinApi(app).register(phone, "abc12345", "小主", "") }
        val screen = Screen()
        screen.click("我的")
        screen.await("个人资料")
        return screen
    }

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
        screen.await("me@example.com")
        screen.await("新昵称")

        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(240, 160, 80)) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        screen.click("\u66f4\u6362\u5934\u50cf")
        val picker = shadowOf(screen.activity).peekNextStartedActivityForResult()
        shadowOf(screen.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(PickedPhotos.pick("image/png", png)))
        screen.click("确认裁剪")
        screen.await("头像已更新")
        screen.shot(File("target/screens/account.png"))

        screen.settings("数据与存储")
        screen.await("共 1 个文件")
        screen.await("用户头像")

        screen.settings("深色")
        assertEquals(ThemeMode.DARK, app.getSharedPreferences("talnolin_settings", 0).getString("theme_mode", null))

        // Push is on for a new account; turning it back on asks for the notification permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        screen.click("推送管理")
        screen.await("系统推送")
        screen.tick()
        screen.await("已关闭系统推送")
        screen.tick()
        screen.await("已开启系统推送")
        screen.click("60分")
        // The second switch turns quiet hours on, with their default times.
        screen.nodes().filter { androidx.compose.ui.semantics.SemanticsProperties.ToggleableState in it.config }[1]
            .config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action?.invoke()
        screen.click("保存")
        screen.idle()
        assertFalse(screen.has("免打扰时段"))
        screen.click("推送管理")
        screen.await("开始时间")
    }
}
