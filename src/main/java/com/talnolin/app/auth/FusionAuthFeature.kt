package com.talnolin.app.auth

object FusionAuthFeature {
    /**
     * Feature is disabled, with no scheme or template configured.
     */
    internal fun settings(): FusionAuthSettings {
        return FusionAuthSettings(
            enabled = false,
            schemeCode = "",
            templateId = "",
            tokenPath = "",
            verifyPath = "",
        )
    }

    fun isReady(): Boolean = settings().isReady
}
