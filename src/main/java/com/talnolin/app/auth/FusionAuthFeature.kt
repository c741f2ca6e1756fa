package com.talnolin.app.auth

import com.talnolin.app.BuildConfig

object FusionAuthFeature {
    /**
     * From the build config, which ships the feature disabled, with no scheme or template.
     */
    internal fun settings(): FusionAuthSettings {
        return FusionAuthSettings(
            enabled = BuildConfig.FUSION_AUTH_ENABLED,
            schemeCode = BuildConfig.FUSION_SCHEME_CODE,
            templateId = BuildConfig.FUSION_TEMPLATE_ID,
            tokenPath = BuildConfig.FUSION_TOKEN_PATH,
            verifyPath = BuildConfig.FUSION_VERIFY_PATH,
        )
    }

    fun isReady(): Boolean = settings().isReady
}
