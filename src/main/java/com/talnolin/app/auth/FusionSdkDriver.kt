/*
 * Wraps an SDK run that is started with the settings ids, a token and callbacks, cancelled by
 * template id, and then destroyed.
 */
package com.talnolin.app.auth

internal interface FusionSdkDriver {
    fun start(
        activity: Any,
        schemeCode: String,
        templateId: String,
        authToken: String,
        callbacks: FusionSdkCallbacks,
    )

    fun cancel(templateId: String)
    fun destroy()
}
