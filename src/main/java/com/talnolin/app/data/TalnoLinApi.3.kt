package com.talnolin.app.data

import android.util.Log
import com.talnolin.app.auth.FusionAuthBackend
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class TalnoLinApi(
    private val sessionVault: SessionVault,
    private val images: ImageCache
) : FusionAuthBackend {

    @Volatile private var verifiedIdentity: Pair<String, String>? = null
    private val lock = Mutex()

    suspend fun sendPasswordResetCode(phone: String) = withContext(Dispatchers.IO) {
        lock.withLock { request("/auth/password-reset/send", "POST", JSONObject().put("phone", phone), false) }
    }

    suspend fun resetPassword(phone: String, code: String, newPassword: String) = withContext(Dispatchers.IO) {
        val response = lock.withLock {
            request(
                "/auth/password-reset/confirm",
                "POST",
                JSONObject().put("phone", phone).put("code", code).put("newPassword", newPassword),
                false
            ) as JSONObject
        }
        // The fallback message is used when the response has no message field.
        response.optString("message", "密码已重置，请使用新密码登录")
    }

    suspend fun sendPhoneBindingCode() {
        authenticated("/auth/phone-binding/send", "POST")
    }

    suspend fun confirmPhoneBinding(code: String) {
        authenticated("/auth/phone-binding/confirm", "POST", JSONObject().put("code", code))
    }

    suspend fun restoreSession(): Boolean = withContext(Dispatchers.IO) {
        withRefreshGate {
            // The verified identity is dropped up front, even when no saved session is found.
            verifiedIdentity = null
            val saved = sessionVault.load() ?: run {
                Log.w("TalnoLinApi", "restoreSession: no saved session (vault load=null)")
                return@withRefreshGate false
            }
            // The saved values are installed before the refresh call; the cookie is stored back
            // unchanged with the new token.
            sharedToken = saved.first
            sharedCookie = saved.second
            try {
                val refreshed = request("/auth/refresh", "POST") as JSONObject
                sharedToken = refreshed.getString("accessToken")
                sessionVault.save(sharedToken, sharedCookie)
                true
            } catch (failure: ApiFailure) {
                Log.w("TalnoLinApi", "restoreSession refresh failed: status=${failure.status}, msg=${failure.message}")
                // Only statuses accepted by shouldClearSession wipe the session; any other failure
                // keeps it and still reports true.
                if (shouldClearSession(failure.status)) {
                    sharedToken = ""
                    sharedCookie = ""
                    sessionVault.clear()
                    false
                } else {
                    true
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                // Keep the saved session when the refresh fails for reasons other than the server rejecting it
                Log.w("TalnoLinApi", "restoreSession refresh failed: ${exception.javaClass.simpleName}: ${exception.message}")
                true
            }
        }
    }

    suspend fun logout(): Boolean = withContext(Dispatchers.IO) {
        lock.withLock {
            val loggedOut = try {
                request("/auth/logout", "POST")
                true
            } catch (exception: Exception) {
                false
            } finally {
                sharedToken = ""
                sharedCookie = ""
                verifiedIdentity = null
                images.evictAll()
                sessionVault.clear()
            }
            loggedOut
        }
    }

    suspend fun dashboard(): JSONObject = authenticated("/dashboard") as JSONObject

    suspend fun legalContent(): JSONObject = withContext(Dispatchers.IO) {
        lock.withLock { request("/legal/current", "GET") } as JSONObject
    }

    suspend fun changePassword(oldPassword: String, newPassword: String) {
        authenticated(
            "/users/me/password",
            "PATCH",
            JSONObject().put("oldPassword", oldPassword).put("newPassword", newPassword)
        )
    }

    suspend fun deleteMe(password: String) {
        authenticated("/users/me", "DELETE", JSONObject().put("password", password))
    }

    companion object {
        /**
         * Token and cookie live in the companion object, so every TalnoLinApi instance reads and
         * writes the same session.
         */
        @Volatile private var sharedToken = ""
        @Volatile private var sharedCookie = ""

        private fun <T> withRefreshGate(block: () -> T): T {
            refreshGate.lock()
            try {
                // The gate is released even when the block throws.
                return block()
            } finally {
                refreshGate.unlock()
            }
        }
    }
}
