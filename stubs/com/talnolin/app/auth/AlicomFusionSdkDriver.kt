// Stands in for the carrier one-tap sign-in SDK, which can't be had here; MainActivity loads it by
// this name. It answers as a device would: with a SIM, whose number the run gives in the
// talnolin.fusion.phone setting, it gets a verify token for that number from the verification
// service (stubs' FusionService) and has the app check it; without a SIM it fails.
package com.talnolin.app.auth

import android.os.Handler
import android.os.Looper
import com.talnolin.stubs.FusionService

internal class AlicomFusionSdkDriver : FusionSdkDriver {
    // Answers come on the main thread after start has returned, as from the SDK's own page.
    private val main = Handler(Looper.getMainLooper())
    private var templateId = ""
    private var callbacks: FusionSdkCallbacks? = null

    override fun start(
        activity: Any,
        schemeCode: String,
        templateId: String,
        authToken: String,
        callbacks: FusionSdkCallbacks,
    ) {
        this.templateId = templateId
        this.callbacks = callbacks
        main.post { verify(authToken, callbacks) }
    }

    private fun verify(authToken: String, callbacks: FusionSdkCallbacks) {
        if (this.callbacks !== callbacks) return
        val phone = System.getProperty("talnolin.fusion.phone").orEmpty()
        if (phone.isBlank()) return callbacks.onFailed()
        // A token that ran out is replaced once through the app.
        val verifyToken = FusionService.verifyToken(authToken, phone)
            ?: callbacks.fetchUpdatedToken()?.let { FusionService.verifyToken(it, phone) }
            ?: return callbacks.onFailed()
        callbacks.verifyFinal(verifyToken) { passed ->
            main.post {
                if (this.callbacks !== callbacks) return@post
                if (passed) callbacks.onFinished() else callbacks.onFailed()
            }
        }
    }

    override fun cancel(templateId: String) {
        if (templateId != this.templateId) return
        val current = callbacks ?: return
        callbacks = null
        current.onCancelled()
    }

    override fun destroy() {
        callbacks = null
        main.removeCallbacksAndMessages(null)
    }
}
