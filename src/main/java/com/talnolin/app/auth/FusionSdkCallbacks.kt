/*
 * Declares the hooks given to FusionSdkDriver.start: token refresh, halfway and final verification
 * answered through complete, and three end states.
 */
package com.talnolin.app.auth

internal interface FusionSdkCallbacks {
    fun fetchUpdatedToken(): String?
    fun verifyHalfway(verifyToken: String, complete: (Boolean) -> Unit)
    fun verifyFinal(verifyToken: String, complete: (Boolean) -> Unit)
    fun onFinished()
    fun onCancelled()
    fun onFailed()
}
