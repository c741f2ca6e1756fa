package com.talnolin.app.auth

object FusionAuthFeature {
    /**
     * Feature is disabled, with no scheme or template configured.
     */
    fun settings(): FusionAuthSettings {
        return FusionAuthSettings(
            enabled = false,
            castlePublicKey = "",
            schemeCode = "",
            applicationName = "",
            templateId = "",
        )
    }

    fun isReady(): Boolean = settings().isReady
}
