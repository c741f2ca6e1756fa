package com.talnolin.app.data

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.util.LruCache
import com.talnolin.app.auth.FusionAuthBackend
import com.talnolin.app.auth.fusionPackageSignature
import com.talnolin.app.auth.fusionTokenQuery
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class TalnoLinApi(context: Context) : FusionAuthBackend {

    private companion object {
        private const val LOG_TAG = "TalnoLinApi"
        private const val REFRESH_COOKIE = "ph_rt"

        /**
         * The companion state is shared by all instances, so one login replaces the token every
         * TalnoLinApi instance sees.
         */
        private val refreshGate = ReentrantLock()

        @Volatile
        private var sharedToken = ""

        @Volatile
        private var sharedCookie = ""

        // Serializes session refreshes across all instances.
        private fun <T> withRefreshGate(block: () -> T): T {
            refreshGate.lock()
            try {
                return block()
            } finally {
                refreshGate.unlock()
            }
        }
    }

    @Volatile
    private var verifiedIdentity: Pair<String, String>? = null

    private val conversionPreferences: SharedPreferences = context.applicationContext.getSharedPreferences("care_conversion_v1", Context.MODE_PRIVATE)
    private val appContext = context.applicationContext
    private val base = "https://www.talnolin.example/talnolin-api".trimEnd('/')
    private val sessionVault = SessionVault(appContext, base)
    private val lock = Mutex()
    /**
     * The limit is counted in bytes because sizeOf returns byteCount; a 512x512 ARGB_8888 bitmap
     * takes 1 MiB, so about 16 fit.
     */
    private val images = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    fun verifiedIdentity(): Pair<String, String>? = verifiedIdentity

    fun cachedAvatar(value: String): Bitmap? = images.get(value)

    override suspend fun fetchAuthToken(): String = withContext(Dispatchers.IO) {
        val value = request("", "GET", allowRetry = false, query = fusionTokenQuery("", "com.example.app", currentPackageSignature())) as? JSONObject
            ?: throw IOException("Fusion token response is unavailable")
        // optString returns an empty string for a missing key, so a missing or blank authToken is
        // rejected here.
        value.optString("authToken").takeIf { it.isNotBlank() } ?: throw IOException("Fusion token response is invalid")
    }

    override suspend fun verifyToken(token: String): Boolean = withContext(Dispatchers.IO) {
        verifyStoredToken(token, this@TalnoLinApi)
    }

    private fun currentPackageSignature(): String {
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            appContext.packageManager.getPackageInfo(appContext.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            @Suppress("DEPRECATION")
            appContext.packageManager.getPackageInfo(appContext.packageName, PackageManager.GET_SIGNATURES)
        }
        // Only the first signer is used; if no signer is found, an IOException reaches
        // fetchAuthToken.
        val signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.signingInfo?.apkContentsSigners?.firstOrNull()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.signatures?.firstOrNull()
        } ?: throw IOException("App signing certificate is unavailable")
        return fusionPackageSignature(signature.toByteArray())
    }

    // Retries I/O failures and server errors (5xx) with exponential backoff.
    private suspend fun <T> withRetry(maxAttempts: Int = 3, initialDelayMs: Long = 2_000L, operation: suspend (attempt: Int) -> T): T {
        for (attempt in 1..maxAttempts) {
            try {
                val result = operation(attempt)
                if (attempt > 1) {
                    Log.i(LOG_TAG, "withRetry succeeded on attempt=$attempt")
                }
                return result
            } catch (failure: Exception) {
                Log.w(LOG_TAG, "withRetry attempt=$attempt failed: ${failure::class.java.simpleName}: ${failure.message}")
                // An ApiFailure below 500 and any other exception, including coroutine
                // cancellation, is rethrown at once without a retry.
                val retryable = failure is IOException
                    || failure is SocketTimeoutException
                    || (failure is ApiFailure && failure.status >= 500)
                if (!retryable) throw failure
                if (attempt == maxAttempts) throw failure
                // Each wait doubles: with the defaults, 2,000 ms before attempt 2 and 4,000 ms
                // before attempt 3, so two failures add 6 s of waiting.
                val delayMs = initialDelayMs * (1L shl (attempt - 1))
                Log.i(LOG_TAG, "withRetry backing off ${delayMs}ms before attempt=${attempt + 1}")
                delay(delayMs)
            }
        }
        // Reached only when maxAttempts is below 1; otherwise every pass returns or throws.
        throw IllegalStateException("重试循环未返回结果")
    }

    suspend fun login(account: String, password: String): Unit = withContext(Dispatchers.IO) {
        // This Mutex belongs to one instance, while sharedToken and sharedCookie are shared by
        // every instance.
        lock.withLock {
            // Clearing the session first means a failed login leaves no earlier token, identity or
            // cached avatar in memory.
            sharedToken = ""
            sharedCookie = ""
            verifiedIdentity = null
            images.evictAll()
            val response = request("/auth/login", "POST", JSONObject().put("account", account).put("password", password).put("termsVersion", "2026-11-03").put("privacyVersion", "2026-11-03")) as JSONObject
            sharedToken = response.getString("accessToken")
            sessionVault.save(sharedToken, sharedCookie)
            Unit
        }
    }

    suspend fun register(phone: String, password: String, nickname: String, inviteCode: String): Unit = withContext(Dispatchers.IO) {
        lock.withLock {
            sharedToken = ""
            sharedCookie = ""
            verifiedIdentity = null
            images.evictAll()
            // A blank invite code is sent as JSON null, not as an empty string.
            val response = request("/auth/register", "POST", JSONObject().put("phone", phone).put("password", password).put("nickname", nickname).put("inviteCode", if (inviteCode.isBlank()) JSONObject.NULL else inviteCode).put("termsVersion", "2026-11-03").put("privacyVersion", "2026-11-03")) as JSONObject
            sharedToken = response.getString("accessToken")
            sessionVault.save(sharedToken, sharedCookie)
            Unit
        }
    }
}
