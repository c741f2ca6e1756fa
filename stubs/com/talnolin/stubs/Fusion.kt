// Stands in for the carrier's phone-number verification service behind the one-tap sign-in SDK,
// and for the backend's two calls into it: GET {FUSION_TOKEN_PATH} gives the app an auth token for
// the SDK, POST {FUSION_VERIFY_PATH} checks the verify token the SDK got for the device's number.
// signApp stands in for the certificate an installed app is signed with.
package com.talnolin.stubs

import android.app.Application
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.talnolin.app.BuildConfig
import java.security.SecureRandom
import java.time.Instant
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * The token request sends the digest of the app's signing certificate, and Robolectric's package has
 * none; a test calls this before the request, as the package is made anew for each test.
 */
fun signApp(app: Application) {
    val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("talnolin-debug-key".toByteArray()))) }
}

/** The service the SDK stand-in and the backend both reach; its tokens live in memory. */
internal object FusionService {
    private val random = SecureRandom()
    private val authTokens = HashMap<String, Instant>()
    private val verifyTokens = HashMap<String, String>()

    private fun secret(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    @Synchronized
    fun authToken(seconds: Long): String = secret().also { authTokens[it] = Instant.now().plusSeconds(seconds) }

    /** What the SDK gets for the SIM's number, or null when the auth token is unknown or ran out. */
    @Synchronized
    fun verifyToken(authToken: String, phone: String): String? {
        val expiresAt = authTokens[authToken] ?: return null
        if (expiresAt.isBefore(Instant.now())) return null
        return secret().also { verifyTokens[it] = phone }
    }

    /** The number a verify token was given for; each verify token is good once. */
    @Synchronized
    fun phone(verifyToken: String): String? = verifyTokens.remove(verifyToken)
}

// Public: the app asks for them on the login screen, before anyone is signed in.
internal fun BackendServer.fusionRoutes() {
    route("GET", BuildConfig.FUSION_TOKEN_PATH, public = true) { call ->
        val seconds = call.query["DurationSeconds"]?.toLongOrNull()?.takeIf { it > 0 } ?: invalid("有效期不正确")
        if (call.query["Platform"] != "Android" || call.query["PackageName"].isNullOrBlank() || call.query["PackageSign"].isNullOrBlank()) {
            invalid("应用信息不完整")
        }
        // Tokens go only to the app registered with the service, by its application id.
        if (call.query["PackageName"] != BuildConfig.APPLICATION_ID) invalid("应用未登记")
        JSONObject().put("authToken", FusionService.authToken(seconds))
    }
    route("POST", BuildConfig.FUSION_VERIFY_PATH, public = true) { call ->
        JSONObject().put("passed", FusionService.phone(call.body.text("token")) != null)
    }
}
