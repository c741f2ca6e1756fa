package com.talnolin.app.auth

import android.os.Looper
import com.talnolin.app.BuildConfig
import com.talnolin.app.data.TalnoLinApi
import com.talnolin.stubs.Host
import com.talnolin.stubs.signApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FusionAuthCoordinatorTest {
    private val context = RuntimeEnvironment.getApplication()

    // The shipped paths with a scheme and template, as a build that switches the feature on has.
    private val enabled = FusionAuthSettings(
        enabled = true,
        schemeCode = "FC100000",
        templateId = "100001",
        tokenPath = BuildConfig.FUSION_TOKEN_PATH,
        verifyPath = BuildConfig.FUSION_VERIFY_PATH,
    )

    @Before
    fun setUp() {
        Host.setUp()
        signApp(context)
    }

    @After
    fun tearDown() {
        System.clearProperty("talnolin.fusion.phone")
    }

    private fun coordinator(settings: FusionAuthSettings = enabled) =
        FusionAuthCoordinator(settings, TalnoLinApi(context), { AlicomFusionSdkDriver() })

    // The token and verify calls finish on IO threads; their results come back through the main looper.
    private fun FusionAuthCoordinator.awaitIdle() {
        val deadline = System.currentTimeMillis() + 20_000
        while (busy.value && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertFalse(busy.value)
    }

    @Test
    fun verificationRunsToTheEndAfterACancelledRun() {
        System.setProperty("talnolin.fusion.phone", "13900001111")
        val fusion = coordinator()
        fusion.start(context)
        fusion.cancel()
        assertEquals("已取消融合验证", fusion.status.value)
        assertFalse(fusion.busy.value)
        // The cancelled run's token arrives late and starts nothing. The service gives tokens only
        // to the package registered with it, com.luvow.app, which the request names.
        assertEquals("com.luvow.app", context.packageName)
        fusion.start(context)
        fusion.awaitIdle()
        assertEquals("验证流程已结束；尚未登录或创建账号", fusion.status.value)
        fusion.close()
    }

    @Test
    fun shippedSettingsAndAPhoneWithoutSimFail() {
        assertFalse(FusionAuthFeature.isReady())
        val shipped = coordinator(FusionAuthFeature.settings())
        shipped.start(context)
        assertEquals("融合认证尚未配置，暂不可用", shipped.status.value)
        assertFalse(shipped.busy.value)
        val fusion = coordinator()
        fusion.start(context)
        fusion.awaitIdle()
        assertEquals("融合验证未完成，请重试", fusion.status.value)
        fusion.close()
    }
}
