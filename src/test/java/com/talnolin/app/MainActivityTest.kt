package com.talnolin.app

import com.talnolin.stubs.Host
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as MainActivity opens it, driven through its screens (issue 16). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun startBackend() {
        Host.setUp()
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndALegalPageOpensFromLogin() {
        val screen = Screen()
        screen.await("忘记密码？")
        // The shipped settings switch one-tap phone sign-in off (issue 19).
        assertFalse(screen.has("融合认证"))
        screen.type("手机号", "139" + kotlin.random.Random.nextInt(10_000_000, 99_999_999))
        screen.type("密码", "wrong12345")
        screen.tick()
        screen.click("登录")
        screen.await("手机号或密码错误")
        screen.click("《用户协议》")
        screen.await("返回")
        assertTrue(screen.texts().toString(), !screen.has("忘记密码？"))
    }
}
