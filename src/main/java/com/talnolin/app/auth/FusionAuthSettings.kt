/*
 * Holds the fusion auth configuration; isReady is true only when it is enabled, both ids are
 * non-blank and both paths lie under the fusion prefix.
 */
package com.talnolin.app.auth

internal data class FusionAuthSettings(
    val enabled: Boolean,
    val schemeCode: String,
    val templateId: String,
    val tokenPath: String,
    val verifyPath: String,
) {
    val isReady: Boolean
        get() = enabled &&
            schemeCode.isNotBlank() &&
            templateId.isNotBlank() &&
            tokenPath.isFusionEndpoint() &&
            verifyPath.isFusionEndpoint()

    /**
     * A bare "/auth/fusion/" fails, but "/auth/fusion/x" passes, because at least one character
     * must follow the prefix.
     */
    private fun String.isFusionEndpoint(): Boolean =
        startsWith("/auth/fusion/") && length > "/auth/fusion/".length
}
