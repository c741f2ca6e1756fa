/*
 * Drives one SDK-based verification at a time and publishes its progress as a status line and a
 * busy flag. start asks the backend for a token, builds a driver from the factory and hands it
 * callbacks bound to a generation number. Every later step checks that number through isCurrent,
 * so events from a run that was cancelled, finished or closed change nothing. verify checks the
 * SDK's token with the backend and answers the SDK exactly once. finish, cancel and close each end
 * the run: they advance the generation, clear busy and destroy the driver.
 */
package com.talnolin.app.auth

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class FusionAuthCoordinator(
    private val settings: FusionAuthSettings,
    private val backend: FusionAuthBackend,
    private val sdkFactory: () -> FusionSdkDriver,
    dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) : AutoCloseable {

    /**
     * SupervisorJob keeps one failing coroutine from cancelling its siblings; close cancels them
     * all.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val mutableStatus = MutableStateFlow("")
    private val mutableBusy = MutableStateFlow(false)
    private var driver: FusionSdkDriver? = null
    /**
     * Each start and each ending of a run increments this. For example, start sets 1 and finish
     * sets 2, so a late callback that captured 1 no longer passes isCurrent.
     */
    private var generation = 0L
    private var closed = false

    val status: StateFlow<String> = mutableStatus.asStateFlow()
    val busy: StateFlow<Boolean> = mutableBusy.asStateFlow()

    fun start(activity: Any) {
        // While busy, a second start is dropped, so only one run exists at a time.
        if (closed || mutableBusy.value) return
        if (!settings.isReady) {
            mutableStatus.value = "融合认证尚未配置，暂不可用"
            return
        }
        mutableBusy.value = true
        mutableStatus.value = "正在准备融合认证"
        val run = ++generation
        scope.launch {
            try {
                val token = backend.fetchAuthToken()
                // A blank token throws here and is reported by the catch below as unavailable.
                check(!token.isBlank())
                // The run may have been cancelled or closed while the token was being fetched; in
                // that case no SDK is created.
                if (!isCurrent(run)) return@launch
                val sdk = sdkFactory()
                driver = sdk
                sdk.start(activity, settings.schemeCode, settings.templateId, token, callbacks(run))
                if (isCurrent(run)) mutableStatus.value = "请按页面提示完成融合验证"
            } catch (e: Exception) {
                // This also covers failures from the factory or the SDK's start; finish destroys
                // any driver already stored.
                if (isCurrent(run)) finish(run, "融合认证暂不可用，请稍后重试")
            }
        }
    }

    fun cancel() {
        if (!mutableBusy.value) return
        // cancel applies to whichever run is active. finish then advances the generation, so the
        // SDK's own onCancelled for this run is ignored.
        val run = generation
        runCatching { driver?.cancel(settings.templateId) }
        finish(run, "已取消融合验证")
    }

    // The SDK reads the SIM through the phone state, which reportPhonePermissionDenied names.
    fun needsPhonePermission(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED

    // A running verification keeps its progress line.
    fun clearStatus() {
        if (!mutableBusy.value) mutableStatus.value = ""
    }

    fun reportPhonePermissionDenied() {
        if (closed || mutableBusy.value) return
        mutableStatus.value = "需要电话状态权限才能启动融合认证"
    }

    override fun close() {
        if (closed) return
        closed = true
        // Invalidates every outstanding run before the scope and driver are torn down.
        generation++
        mutableBusy.value = false
        scope.cancel()
        releaseDriver()
    }

    private fun callbacks(run: Long) = object : FusionSdkCallbacks {
        override fun fetchUpdatedToken(): String {
            // A stale run or a failed fetch yields an empty string. Otherwise the SDK's calling
            // thread blocks until the backend answers.
            if (!isCurrent(run)) return ""
            return try {
                runBlocking(Dispatchers.IO) { backend.fetchAuthToken() }
            } catch (e: Exception) {
                ""
            }
        }

        override fun verifyHalfway(verifyToken: String, complete: (Boolean) -> Unit) =
            verify(run, verifyToken, halfway = true, complete)

        override fun verifyFinal(verifyToken: String, complete: (Boolean) -> Unit) =
            verify(run, verifyToken, halfway = false, complete)

        override fun onFailed() {
            finish(run, "融合验证未完成，请重试")
        }

        override fun onFinished() {
            finish(run, "验证流程已结束；尚未登录或创建账号")
        }

        override fun onCancelled() {
            finish(run, "已取消融合验证")
        }
    }

    private fun verify(run: Long, verifyToken: String, halfway: Boolean, complete: (Boolean) -> Unit) {
        val completed = AtomicBoolean(false)
        // Stale runs and blank tokens get false immediately, without a backend call.
        if (!isCurrent(run) || verifyToken.isBlank()) {
            completed.verifyCompleteOnce(complete, false)
            return
        }
        scope.launch {
            val passed = try {
                backend.verifyToken(verifyToken)
            } catch (e: Exception) {
                false
            }
            // If the run ended during the backend call, the SDK still receives an answer, always
            // false.
            if (!isCurrent(run)) {
                completed.verifyCompleteOnce(complete, false)
                return@launch
            }
            mutableStatus.value = when {
                halfway && passed -> "阶段验证已通过，正在继续"
                halfway -> "阶段验证未通过"
                passed -> "服务端验证已通过；尚未登录或创建账号"
                else -> "服务端验证未通过"
            }
            completed.verifyCompleteOnce(complete, passed)
        }
    }

    private fun AtomicBoolean.verifyCompleteOnce(complete: (Boolean) -> Unit, passed: Boolean) {
        // compareAndSet guarantees complete fires at most once per verify call.
        if (compareAndSet(false, true)) {
            complete(passed)
        }
    }

    private fun isCurrent(run: Long) = !closed && mutableBusy.value && generation == run

    private fun finish(run: Long, message: String) {
        // Only the first ending counts. For example, after onFailed, a following onFinished leaves
        // the failure message in place.
        if (!isCurrent(run)) return
        generation++
        mutableBusy.value = false
        mutableStatus.value = message
        releaseDriver()
    }

    private fun releaseDriver() {
        val current = driver
        // The field is cleared before destroy, so a repeated release finds null; errors thrown by
        // destroy are swallowed.
        driver = null
        runCatching { current?.destroy() }
    }
}
