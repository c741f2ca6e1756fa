/*
 * Wraps the app's REST backend under base plus /api/v1. JSON calls go through request, which sends
 * the bearer token and refresh cookie, unwraps a {code, data} envelope and turns failures into
 * ApiFailure or IOException. Most public methods switch to Dispatchers.IO and hold the instance
 * Mutex through authenticated, where withRefresh renews the token once on a 401 under a
 * process-wide ReentrantLock. Token and cookie live in companion fields shared by all instances
 * and are persisted through SessionVault by login, register and each refresh. Avatars are cached
 * in an LruCache, multipart uploads go through postUpload, and a SharedPreferences store tracks
 * care-task conversions keyed by backend and verified identity.
 */
package com.talnolin.app.data

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.LruCache
import com.talnolin.app.BuildConfig
import com.talnolin.app.auth.FusionAuthBackend
import com.talnolin.app.auth.fusionPackageSignature
import com.talnolin.app.auth.fusionTokenQuery
import com.talnolin.app.auth.fusionVerifyPassed
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Leading part of every key careConversionKey builds in the conversion preferences.
 */
private const val CARE_TASK_CONVERSION_PREFIX = "conversion:"

// Reads the whole stream, or returns null once more than limit bytes would be read.
private fun InputStream.readBytesLimited(limit: Int): ByteArray? {
    val output = ByteArrayOutputStream()
    // Reads in 8 KiB chunks. Example: with a 10 MiB limit and 10 MiB minus 4 KiB already read, a
    // full 8 KiB chunk makes the call return null.
    val buffer = ByteArray(8192)
    while (true) {
        val read = read(buffer)
        if (read == -1) {
            return output.toByteArray()
        }
        // Checked before writing, so output never grows past limit; a stream exactly limit bytes
        // long succeeds, and one byte more returns null even when that byte is the last.
        if (output.size() + read > limit) {
            return null
        }
        output.write(buffer, 0, read)
    }
}

/**
 * Body for PATCH /weights/{id}, used by updateWeight. Only the note is trimmed; the weight is sent
 * as given.
 */
fun weightUpdatePayload(weight: Double, note: String): Map<String, Any?> {
    return mapOf("weight" to weight, "note" to note.trim())
}

/**
 * Only 401 and 403 count as the server rejecting the session. restoreSession wipes the saved token
 * and cookie just for these and keeps them for any other status, such as 500.
 */
fun shouldClearSession(status: Int): Boolean {
    return status == 401 || status == 403
}

/**
 * Implements FusionAuthBackend through fetchAuthToken and verifyToken, which use the same token
 * and cookie as every other call. base defaults to the build's API URL.
 */
class TalnoLinApi(
    context: Context,
    base: String = BuildConfig.API_BASE_URL,
) : FusionAuthBackend {

    private companion object {
        private const val LOG_TAG = "TalnoLinApi"
        /**
         * Name of the only cookie request keeps from Set-Cookie headers; other cookies in the same
         * response are ignored.
         */
        private const val REFRESH_COOKIE = "ph_rt"

        /**
         * The companion state is shared by all instances, so one login replaces the token every
         * TalnoLinApi instance sees. Each new instance's init overwrites them with the saved
         * session.
         */
        private val refreshGate = ReentrantLock()

        /**
         * Bearer access token used by request, postUpload and internal avatar downloads. When it
         * is empty, request leaves out the Authorization header.
         */
        @Volatile
        private var sharedToken = ""

        /**
         * Refresh cookie held as name=value, without attributes. withRefresh only tries a renewal
         * when this is non-empty.
         */
        @Volatile
        private var sharedCookie = ""

        // Serializes session refreshes across all instances.
        private fun <T> withRefreshGate(block: () -> T): T {
            refreshGate.lock()
            try {
                // The lock is held for the whole block, including its network call, so a second
                // refresh waits until the first has stored its token.
                return block()
            } finally {
                refreshGate.unlock()
            }
        }

        /**
         * Values stored per conversion key, in order: pending, then reminder:<id>, then
         * confirmed:reminder:<id> once that reminder is confirmed.
         */
        private const val CARE_CONVERSION_PENDING = "pending"
        private const val CARE_CONVERSION_REMINDER_PREFIX = "reminder:"
        private const val CARE_CONVERSION_CONFIRMED_PREFIX = "confirmed:"
    }

    /**
     * Volatile so that a value written by me() on one thread is seen by currentUserId on another.
     * Read from other threads and used as a default argument, so each read sees the latest
     * sign-in.
     */
    @Volatile
    private var verifiedIdentity: Pair<String, String>? = null

    /**
     * Holds one entry per care task being converted, keyed by careConversionKey. Every write uses
     * commit(), so callers get back whether the write succeeded.
     */
    private val conversionPreferences: SharedPreferences = context.applicationContext.getSharedPreferences("care_conversion_v1", Context.MODE_PRIVATE)
    /**
     * The application context is kept, not the caller's, so an Activity passed in is not retained.
     */
    private val appContext = context.applicationContext
    /**
     * Trailing slashes are removed so that base + "/api/v1" + path never has a double slash; "x//"
     * becomes "x".
     */
    private val base = base.trimEnd('/')
    /**
     * Stores the token and cookie pair that init and restoreSession load and that login, register
     * and each refresh save.
     */
    private val sessionVault = SessionVault(appContext, base)
    /**
     * Coroutine Mutex held around calls made through authenticated, the uploads, internal avatar
     * downloads, legalContent and the password-reset calls. It is not re-entrant, so code already
     * running under it must not call authenticated.
     */
    private val lock = Mutex()
    /**
     * Capacity is 16 MiB measured by Bitmap.byteCount. A 512x512 bitmap in the default ARGB_8888
     * format takes 1 MiB, so about sixteen fit. Keys are the strings passed to avatar.
     */
    private val images = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    init {
        // An empty vault (never signed in, or signed out) leaves no session.
        val saved = sessionVault.load()
        sharedToken = saved?.first.orEmpty()
        sharedCookie = saved?.second.orEmpty()
    }

    /**
     * User id and family id set by me(). Null until me() succeeds with both ids, and again after
     * login, register, logout, restoreSession, a family switch or a confirmed join request.
     */
    fun verifiedIdentity(): Pair<String, String>? = verifiedIdentity

    /**
     * Memory-only lookup: a miss returns null without any network request. Only avatar() fills the
     * cache.
     */
    fun cachedAvatar(value: String): Bitmap? = images.get(value)

    /**
     * Takes no instance Mutex, and the token and cookie are sent if set. A data value that is not
     * an object, or a blank authToken, becomes IOException. The query is built from the build's
     * scheme code, the package name and the value fusionPackageSignature derives from the signing
     * certificate.
     */
    override suspend fun fetchAuthToken(): String = withContext(Dispatchers.IO) {
        val value = request(BuildConfig.FUSION_TOKEN_PATH, "GET", allowRetry = false, query = fusionTokenQuery(BuildConfig.FUSION_SCHEME_CODE, appContext.packageName, currentPackageSignature())) as? JSONObject
            ?: throw IOException("Fusion token response is unavailable")
        value.optString("authToken").takeIf { it.isNotBlank() } ?: throw IOException("Fusion token response is invalid")
    }

    /**
     * Runs on IO without the instance Mutex and with no renewal on 401. An ApiFailure or
     * IOException from the verify call reaches the caller.
     */
    override suspend fun verifyToken(token: String): Boolean = withContext(Dispatchers.IO) {
        verifyStoredToken(token, this@TalnoLinApi)
    }

    // Asks the backend whether the Fusion SDK's token passed; the verify path comes from the build.
    private fun verifyStoredToken(token: String, api: TalnoLinApi): Boolean =
        fusionVerifyPassed(api.request(BuildConfig.FUSION_VERIFY_PATH, "POST", JSONObject().put("token", token)) as? JSONObject)

    /**
     * Uses the signing-certificate API on Android P and later and the deprecated signatures field
     * before it, taking the first signer in both cases. No signer means IOException, which
     * fetchAuthToken passes on.
     */
    private fun currentPackageSignature(): String {
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            appContext.packageManager.getPackageInfo(appContext.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            @Suppress("DEPRECATION")
            appContext.packageManager.getPackageInfo(appContext.packageName, PackageManager.GET_SIGNATURES)
        }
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
                // Any other exception is rethrown at once without a delay. This includes a 4xx
                // ApiFailure, a JSON parse error and CancellationException.
                val retryable = failure is IOException
                    || failure is SocketTimeoutException
                    || (failure is ApiFailure && failure.status >= 500)
                if (!retryable) throw failure
                if (attempt == maxAttempts) throw failure
                // The delay doubles with each attempt. With the defaults it waits 2,000 ms after
                // the first failure and 4,000 ms after the second; a third failure is rethrown
                // without waiting.
                val delayMs = initialDelayMs * (1L shl (attempt - 1))
                Log.i(LOG_TAG, "withRetry backing off ${delayMs}ms before attempt=${attempt + 1}")
                delay(delayMs)
            }
        }
        // Reached only when maxAttempts is below 1, because otherwise the loop body returns or
        // throws.
        throw IllegalStateException("重试循环未返回结果")
    }

    /**
     * Clears the old token, cookie, identity and avatar cache before sending, so the request goes
     * out with no session and a failed login leaves the in-memory session empty. Any ph_rt cookie
     * in the response is stored by request into sharedCookie and then saved with the new token.
     */
    suspend fun login(account: String, password: String): Unit = withContext(Dispatchers.IO) {
        lock.withLock {
            sharedToken = ""
            sharedCookie = ""
            verifiedIdentity = null
            images.evictAll()
            // A data value that is not an object throws ClassCastException, and a missing
            // accessToken throws JSONException; nothing is saved in either case.
            val response = request("/auth/login", "POST", JSONObject().put("account", account).put("password", password).put("termsVersion", "2026-11-03").put("privacyVersion", "2026-11-03")) as JSONObject
            sharedToken = response.getString("accessToken")
            sessionVault.save(sharedToken, sharedCookie)
            Unit
        }
    }

    /**
     * Same sequence as login. A blank invite code is sent as JSON null rather than as an empty
     * string.
     */
    suspend fun register(phone: String, password: String, nickname: String, inviteCode: String): Unit = withContext(Dispatchers.IO) {
        lock.withLock {
            sharedToken = ""
            sharedCookie = ""
            verifiedIdentity = null
            images.evictAll()
            val response = request("/auth/register", "POST", JSONObject().put("phone", phone).put("password", password).put("nickname", nickname).put("inviteCode", if (inviteCode.isBlank()) JSONObject.NULL else inviteCode).put("termsVersion", "2026-11-03").put("privacyVersion", "2026-11-03")) as JSONObject
            sharedToken = response.getString("accessToken")
            sessionVault.save(sharedToken, sharedCookie)
            Unit
        }
    }

    /**
     * Sent with includeSession false: no token or cookie goes out, and any Set-Cookie in the reply
     * is ignored. Returns the response's data as is.
     */
    suspend fun sendPasswordResetCode(phone: String) = withContext(Dispatchers.IO) {
        lock.withLock { request("/auth/password-reset/send", "POST", JSONObject().put("phone", phone), false) }
    }

    /**
     * Also sessionless. Falls back to a fixed message when the data has no message field.
     */
    suspend fun resetPassword(phone: String, code: String, newPassword: String) = withContext(Dispatchers.IO) {
        val response = lock.withLock {
            request(
                "/auth/password-reset/confirm",
                "POST",
                JSONObject().put("phone", phone).put("code", code).put("newPassword", newPassword),
                false
            ) as JSONObject
        }
        response.optString("message", "密码已重置，请使用新密码登录")
    }

    /**
     * Both phone-binding calls are authenticated, and their response data is discarded.
     */
    suspend fun sendPhoneBindingCode() {
        authenticated("/auth/phone-binding/send", "POST")
    }

    suspend fun confirmPhoneBinding(code: String) {
        authenticated("/auth/phone-binding/confirm", "POST", JSONObject().put("code", code))
    }

    /**
     * Runs under the refresh gate, not the instance Mutex, so it cannot overlap a renewal in
     * withRefresh. Returns false only when nothing is saved or the server answers 401 or 403. Any
     * other ApiFailure or exception keeps the saved token and cookie loaded and returns true.
     */
    suspend fun restoreSession(): Boolean = withContext(Dispatchers.IO) {
        withRefreshGate {
            verifiedIdentity = null
            val saved = sessionVault.load() ?: run {
                Log.w(LOG_TAG, "restoreSession: no saved session (vault load=null)")
                return@withRefreshGate false
            }
            // The saved pair is put in place before the refresh call so that request sends the
            // saved cookie with it.
            sharedToken = saved.first
            sharedCookie = saved.second
            try {
                val refreshed = request("/auth/refresh", "POST") as JSONObject
                sharedToken = refreshed.getString("accessToken")
                // Saves the new token with the cookie, which request may have just replaced from
                // Set-Cookie.
                sessionVault.save(sharedToken, sharedCookie)
                true
            } catch (failure: ApiFailure) {
                Log.w(LOG_TAG, "restoreSession refresh failed: status=${failure.status}, msg=${failure.message}")
                if (shouldClearSession(failure.status)) {
                    sharedToken = ""
                    sharedCookie = ""
                    sessionVault.clear()
                    false
                } else {
                    true
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so that cancelling the caller is not caught by the catch-all below and
                // reported as a kept session.
                throw cancellation
            } catch (exception: Exception) {
                // Keep the saved session when the refresh fails for reasons other than the server rejecting it
                Log.w(LOG_TAG, "restoreSession refresh failed: ${exception.javaClass.simpleName}: ${exception.message}")
                true
            }
        }
    }

    /**
     * Returns whether the server call succeeded. The finally block clears the token, cookie,
     * identity, avatar cache and saved vault in both cases, so the app ends signed out locally
     * even when the request fails.
     */
    suspend fun logout(): Boolean = withContext(Dispatchers.IO) {
        lock.withLock {
            val loggedOut = try {
                // Sent while the token and cookie are still set, because they are only cleared in
                // finally.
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

    /**
     * Not wrapped in withRefresh, so a 401 here goes straight to the caller. The cast applies to
     * the data value.
     */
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

    /**
     * Sets verifiedIdentity only when both user.id and family.id are non-blank; any other body
     * clears it. Without a verified identity, every conversion method that needs one returns false
     * or null.
     */
    suspend fun me(): JSONObject {
        val body = authenticated("/users/me") as JSONObject
        val userId = body.optJSONObject("user")?.optString("id").orEmpty()
        val familyId = body.optJSONObject("family")?.optString("id").orEmpty()
        verifiedIdentity = if (userId.isNotBlank() && familyId.isNotBlank()) userId to familyId else null
        return body
    }

    /**
     * Uses the cached identity when there is one; otherwise calls me(), which also refreshes the
     * cache. Returns an empty string when the body has no user id.
     */
    suspend fun currentUserId(): String {
        verifiedIdentity?.first?.let { return it }
        return me().optJSONObject("user")?.optString("id").orEmpty()
    }

    suspend fun saveUserAvatar(avatar: String): JSONObject =
        authenticated("/users/me", "PATCH", JSONObject().put("avatar", avatar)) as JSONObject

    /**
     * A blank email is sent as JSON null, not as an empty string.
     */
    suspend fun saveUserProfile(nickname: String, email: String): JSONObject =
        authenticated("/users/me", "PATCH", JSONObject().put("nickname", nickname).put("email", email.ifBlank { JSONObject.NULL })) as JSONObject

    suspend fun savePushEnabled(enabled: Boolean): JSONObject =
        authenticated("/users/me", "PATCH", JSONObject().put("pushEnabled", enabled)) as JSONObject

    /**
     * The body comes from notificationPrefsPayload, and null quiet times are passed on to it
     * unchanged.
     */
    suspend fun saveNotificationPrefs(
        leadMinutes: Int,
        quietStart: String?,
        quietEnd: String?,
    ): JSONObject = authenticated(
        "/users/me",
        "PATCH",
        notificationPrefsPayload(leadMinutes, quietStart, quietEnd),
    ) as JSONObject

    suspend fun sessions(): List<SessionInfo> {
        // Expects data to be an array. An element that is not an object makes getJSONObject throw.
        val array = authenticated("/users/me/sessions") as JSONArray
        return (0 until array.length()).map { SessionInfo.fromJson(array.getJSONObject(it)) }
    }

    suspend fun revokeSession(sessionId: String) {
        authenticated("/users/me/sessions/$sessionId", "DELETE")
    }

    suspend fun currentFamily(): JSONObject = authenticated("/families/current") as JSONObject

    /**
     * Leaves out blank filters and URL-encodes the rest. Page is raised to at least 1 and limit is
     * clamped to 1..50 before sending, so page 0 with limit 100 goes out as page=1&limit=50.
     */
    suspend fun familyActivities(
        type: String = "",
        petId: String = "",
        actorId: String = "",
        page: Int = 1,
        limit: Int = 20,
    ): FamilyActivityFeed {
        val parameters = buildList {
            if (type.isNotBlank()) add("type=${Uri.encode(type)}")
            if (petId.isNotBlank()) add("petId=${Uri.encode(petId)}")
            if (actorId.isNotBlank()) add("actorId=${Uri.encode(actorId)}")
            add("page=${page.coerceAtLeast(1)}")
            add("limit=${limit.coerceIn(1, 50)}")
        }
        val body = authenticated("/families/activities?${parameters.joinToString("&")}") as JSONObject
        val array = body.optJSONArray("activities")
        // A missing activities array gives an empty list, and negative counts become 0. The
        // server's page and limit are clamped the same way and fall back to the requested values
        // when absent.
        return FamilyActivityFeed(
            activities = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) },
            unreadCount = body.optInt("unreadCount", 0).coerceAtLeast(0),
            filteredUnreadCount = body.optInt("filteredUnreadCount", 0).coerceAtLeast(0),
            page = body.optInt("page", page).coerceAtLeast(1),
            limit = body.optInt("limit", limit).coerceIn(1, 50),
            hasMore = body.optBoolean("hasMore", false),
        )
    }

    suspend fun markFamilyActivityRead(type: String, id: String) {
        authenticated("/families/activities/$type/$id/read", "POST")
    }

    suspend fun previewFamily(code: String): JSONObject {
        return authenticated("/families/join-preview", "POST", JSONObject().put("code", code)) as JSONObject
    }

    suspend fun familyRequests(): List<JoinRequest> {
        val result = authenticated("/families/join-requests") as JSONArray
        return parseJoinRequests(result)
    }

    /**
     * Calls source-review when source is true and review otherwise. The per-pet decisions (pet id
     * to decision) are sent in both cases, but memberDecision only for review.
     */
    suspend fun reviewFamilyRequest(id: String, memberDecision: String, decisions: Map<String, String>, source: Boolean = false) {
        authenticated("/families/join-requests/$id/${if (source) "source-review" else "review"}", "PATCH", JSONObject()
            .put("pets", JSONArray(decisions.map { JSONObject().put("id", it.key).put("decision", it.value) }))
            .apply {
                if (!source) put("memberDecision", memberDecision)
            })
    }

    suspend fun confirmFamilyRequest(id: String) {
        authenticated("/families/join-requests/$id/confirm", "POST")
        // Runs only after the server has confirmed, so that the next me() call reloads the
        // identity.
        invalidateFamilyState()
    }

    suspend fun withdrawFamilyRequest(id: String) {
        authenticated("/families/join-requests/$id", "DELETE")
    }

    suspend fun switchFamily(id: String) {
        authenticated("/families/switch", "POST", JSONObject().put("familyId", id))
        // invalidateFamilyState runs only if the switch request succeeded. Otherwise the exception
        // skips it and the old identity stays cached.
        invalidateFamilyState()
    }

    suspend fun rotateFamilyInvite(): JSONObject = authenticated("/families/invitations", "POST") as JSONObject

    /**
     * Returns the raw data value, which callers must cast themselves.
     */
    suspend fun updateFamilyMemberRole(id: String, role: String): Any? = authenticated("/families/members/$id", "PATCH", JSONObject().put("role", role))

    suspend fun removeFamilyMember(id: String) {
        authenticated("/families/members/$id", "DELETE")
    }

    /**
     * Only page 1 with up to 50 items is requested. A missing items array gives an empty list.
     */
    suspend fun notifications(): List<AppNotification> {
        val result = authenticated("/notifications?page=1&pageSize=50") as JSONObject
        val items = result.optJSONArray("items") ?: return emptyList()
        return (0 until items.length()).map { AppNotification.fromJson(items.getJSONObject(it)) }
    }

    suspend fun readNotification(id: String) {
        authenticated("/notifications/$id/read", "POST")
    }

    suspend fun readAllNotifications() {
        authenticated("/notifications/read-all", "POST")
    }

    suspend fun unreadNotificationCount(): Int {
        // getInt throws JSONException when count is missing.
        return (authenticated("/notifications/unread-count") as JSONObject).getInt("count")
    }

    /**
     * Drops duplicate pet ids while keeping their first order, and trims and upper-cases the code,
     * so " ab12 " goes out as "AB12". An empty list is sent as [].
     */
    suspend fun joinFamily(code: String, petIds: List<String> = emptyList()): JSONObject {
        val joinedIds = JSONArray()
        petIds.distinct().forEach { joinedIds.put(it) }
        return authenticated("/families/join", "POST", JSONObject()
            .put("code", code.trim().uppercase())
            .put("petIds", joinedIds)) as JSONObject
    }

    suspend fun pets(): List<Pet> {
        val result = authenticated("/pets") as JSONArray
        return (0 until result.length()).map { Pet.fromJson(result.getJSONObject(it)) }
    }

    /**
     * Clears what is tied to the old family; the token and cookie stay. Callers run it after
     * authenticated has returned, so the Mutex is no longer held.
     */
    private fun invalidateFamilyState() {
        verifiedIdentity = null
        images.evictAll()
    }

    suspend fun pet(id: String): PetDetail {
        val json = authenticated("/pets/$id") as JSONObject
        return PetDetail.fromJson(json)
    }

    suspend fun petTimeline(id: String): PetTimeline {
        val json = authenticated("/pets/$id/timeline") as JSONObject
        return PetTimeline.fromJson(json)
    }

    suspend fun deletePet(id: String) {
        authenticated("/pets/$id", method = "DELETE")
    }

    suspend fun previewPetTransfer(id: String, phone: String): JSONObject {
        val body = JSONObject().put("phone", phone)
        return authenticated("/pets/$id/transfer-preview", method = "POST", body = body) as JSONObject
    }

    /**
     * familyId is sent only when it is non-blank.
     */
    suspend fun transferPet(id: String, phone: String, familyId: String? = null) {
        val body = JSONObject().put("phone", phone)
        if (!familyId.isNullOrBlank()) body.put("familyId", familyId)
        authenticated("/pets/$id/transfer", method = "POST", body = body)
    }

    suspend fun updateHealthAttachmentNote(id: String, note: String): JSONObject {
        val body = JSONObject().put("note", note)
        return authenticated("/uploads/$id", method = "PATCH", body = body) as JSONObject
    }

    suspend fun uploadStorage(): StorageSummary {
        val json = authenticated("/uploads/storage") as JSONObject
        return StorageSummary.fromJson(json)
    }

    suspend fun cleanupUploadStorage(): JSONObject =
        authenticated("/uploads/storage/cleanup", method = "POST") as JSONObject

    suspend fun returnTalnoLin(id: String) {
        authenticated("/pets/$id/return-home", method = "POST")
    }

    /**
     * A draft without an id creates a pet with POST /pets; a draft with an id updates it with
     * PATCH. saveReminder, saveHealth, saveFinance and saveCareTask choose the same way.
     */
    suspend fun save(draft: PetDraft): Pet {
        val path = if (draft.id == null) "/pets" else "/pets/${draft.id}"
        val method = if (draft.id == null) "POST" else "PATCH"
        val json = authenticated(path, method = method, body = draft.payload()) as JSONObject
        return Pet.fromJson(json)
    }

    /**
     * Both avatar kinds go through uploadAvatar and differ only in the relatedType form field.
     */
    suspend fun uploadPetAvatar(uri: Uri): String = uploadAvatar(uri, "pet_avatar")
    suspend fun uploadUserAvatar(uri: Uri): String = uploadAvatar(uri, "user_avatar")

    /**
     * Reads and prepares the image before taking the Mutex, so that step does not block other
     * calls. The multipart body is built once and reused by every retry. Because withRetry runs
     * inside the lock, its backoff delays (up to 6 s in total) also hold the Mutex.
     */
    suspend fun uploadHealthAttachment(uri: Uri, note: String = "", petId: String): HealthAttachment = withContext(Dispatchers.IO) {
        val bytes = HealthAttachmentImages.readPrepared(appContext, uri)
        lock.withLock {
            // A random boundary per upload keeps it from appearing in the image bytes or field
            // values.
            val boundary = "TalnoLin-${UUID.randomUUID()}"
            val fileName = "health-${UUID.randomUUID()}.jpg"
            val part = ByteArrayOutputStream()
            fun value(name: String, value: String) {
                part.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray(Charsets.UTF_8))
            }
            value("relatedType", "health_record")
            value("petId", petId)
            // The note is cut to its first 255 characters and left out entirely when blank.
            if (note.isNotBlank()) value("note", note.take(255))
            part.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray(Charsets.UTF_8))
            part.write(bytes)
            part.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            val body = part.toByteArray()
            // Each attempt also gets one token renewal on 401, through withRefresh in the private
            // uploadHealthAttachment overload.
            withRetry { client().uploadHealthAttachment(boundary, body) }
        }
    }

    // Uploads an avatar image as multipart/form-data on [Dispatchers.IO] and returns the
    // stored URL.
    private suspend fun uploadAvatar(uri: Uri, relatedType: String): String = withContext(Dispatchers.IO) {
        // Unlike health uploads, there is no withRetry here, only the one renewal on 401.
        val bytes = AvatarImages.readPrepared(appContext, uri)
        lock.withLock {
            val boundary = "TalnoLin-${UUID.randomUUID()}"
            val fileName = "avatar-${UUID.randomUUID()}.jpg"
            val body = ByteArrayOutputStream().apply {
                write("--$boundary\r\nContent-Disposition: form-data; name=\"relatedType\"\r\n\r\n$relatedType\r\n".toByteArray(Charsets.UTF_8))
                write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray(Charsets.UTF_8))
                write(bytes)
                write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            }.toByteArray()
            // A missing url throws JSONException.
            withRefresh { postUpload(boundary, body, "头像上传失败") }.getString("url")
        }
    }

    // Transport for health attachment uploads. It takes no lock: its caller already holds the
    // instance Mutex, which is not re-entrant.
    private fun client() = this

    /**
     * Parses the upload's data object into a HealthAttachment. A 401 from postUpload triggers one
     * token renewal and a second POST of the same body.
     */
    private fun uploadHealthAttachment(boundary: String, body: ByteArray): HealthAttachment =
        HealthAttachment.fromJson(withRefresh { postUpload(boundary, body, "附件上传失败") })

    // POSTs a prepared multipart body to /uploads and returns the response's data object.
    private fun postUpload(boundary: String, body: ByteArray, failureMessage: String): JSONObject {
        // Has its own connection setup: a 20 s read timeout, and a Bearer header sent even when
        // the token is empty. The body is written in one piece from memory.
        val connection = URL("$base/api/v1/uploads").openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $sharedToken")
            if (sharedCookie.isNotEmpty()) {
                connection.setRequestProperty("Cookie", sharedCookie)
            }
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.doOutput = true
            connection.outputStream.use { it.write(body) }
            val statusCode = connection.responseCode
            val raw = when {
                statusCode < 400 -> connection.inputStream
                else -> connection.errorStream
            }?.bufferedReader()?.use { reader -> reader.readText() }
            // An empty or unparsable body becomes ApiFailure with the HTTP status, so a 5xx stays
            // retryable in withRetry and a 401 still reaches withRefresh. request turns the same
            // case into IOException.
            val json = runCatching { JSONObject(raw.orEmpty()) }.getOrElse {
                throw ApiFailure(statusCode, "服务暂时无法响应，请稍后重试")
            }
            // It fails on an HTTP status of 400 or more, or on an envelope code other than 0 (a
            // missing code counts as -1). The first entry of errors is preferred over message.
            if (statusCode >= 400 || json.optInt("code", -1) != 0) {
                val errors = json.optJSONArray("errors")
                throw ApiFailure(
                    statusCode,
                    if (errors != null && errors.length() > 0) {
                        errors.optString(0)
                    } else {
                        json.optString("message", failureMessage)
                    }
                )
            }
            // Unlike request, this keeps the first value of the first Set-Cookie header whatever
            // its cookie name, cut to the name=value part before the first ';'.
            connection.headerFields.entries
                .firstOrNull { header -> header.key.equals("Set-Cookie", true) }
                ?.value
                ?.firstOrNull()
                ?.substringBefore(';')
                ?.let { cookie -> sharedCookie = cookie }
            // A missing data throws JSONException after the cookie is already stored.
            json.getJSONObject("data")
        } finally {
            connection.disconnect()
        }
    }

    suspend fun completeReminder(id: String): Any? =
        authenticated("/reminders/$id/complete", "POST")

    /**
     * Maps the filter to a query: "pending" and "completed" become a status, "today" and
     * "upcoming" a scope, and any other value, such as an empty string, becomes scope=all.
     */
    suspend fun reminders(filter: String, petId: String = "", date: String = "", page: Int = 1): ReminderPage {
        val status = when (filter) {
            "pending" -> "status=PENDING"
            "completed" -> "status=COMPLETED"
            "today", "upcoming" -> "scope=$filter"
            else -> "scope=all"
        }
        // Page size is fixed at 20. petId and date are URL-encoded and sent only when non-blank.
        val query = buildList {
            add(status)
            add("page=$page")
            add("pageSize=20")
            if (!petId.isBlank()) add("petId=${Uri.encode(petId)}")
            if (!date.isBlank()) add("date=${Uri.encode(date)}")
        }.joinToString("&")
        val json = authenticated("/reminders?$query") as JSONObject
        // items, total and hasMore are required; JSONException is thrown if any of them is
        // missing.
        val array = json.getJSONArray("items")
        return ReminderPage(
            items = List(array.length()) { index -> Reminder.fromJson(array.getJSONObject(index)) },
            total = json.getInt("total"),
            hasMore = json.getBoolean("hasMore")
        )
    }

    // Collects every page of pending reminders; an empty page that still reports more
    // pages fails instead of returning a partial list.
    suspend fun upcomingReminders(): List<Reminder> {
        val items = mutableListOf<Reminder>()
        var page = 1
        do {
            val response = reminders("pending", "", "", page)
            items += response.items
            page += 1
            // Checked after appending, so the error fires on the first empty page that still
            // claims more. This also keeps the loop from running forever on such a page.
            check(response.items.isNotEmpty() || !response.hasMore) {
                "待提醒分页不完整，请重试"
            }
        } while (response.hasMore)
        return items
    }

    suspend fun saveReminder(draft: ReminderDraft): Reminder {
        val path = if (draft.id == null) "/reminders" else "/reminders/${draft.id}"
        val method = if (draft.id == null) "POST" else "PATCH"
        return Reminder.fromJson(authenticated(path, method, draft.payload()) as JSONObject)
    }

    suspend fun reopenReminder(id: String) = Reminder.fromJson(authenticated("/reminders/$id/reopen", "POST") as JSONObject)

    suspend fun deleteReminder(id: String) {
        authenticated("/reminders/$id", "DELETE")
    }

    suspend fun healthRecords(petId: String, type: String, page: Int): HealthPage {
        // A blank type leaves out the filter. The page size is 20.
        val query = "page=$page&pageSize=20" + if (type.isBlank()) "" else "&type=$type"
        val value = authenticated("/pets/$petId/health-records?$query") as JSONObject
        val items = value.getJSONArray("items")
        return HealthPage(
            (0 until items.length()).map { HealthRecord.fromJson(items.getJSONObject(it)) },
            value.getInt("total"),
            value.getBoolean("hasMore"),
        )
    }

    suspend fun healthRecord(id: String) = HealthRecord.fromJson(authenticated("/health-records/$id") as JSONObject)

    /**
     * Walks pages from 1 until hasMore is false. Example: pages of 20, 20 and 5 items with hasMore
     * true, true, false give 45 records after three requests. An empty page that still claims more
     * throws IllegalStateException.
     */
    suspend fun allHealthRecords(petId: String): List<HealthRecord> = buildList {
        var page = 1
        while (true) {
            val result = healthRecords(petId, "", page++)
            addAll(result.items)
            check(!result.hasMore || result.items.isNotEmpty()) { "健康记录分页不完整，请重试" }
            if (!result.hasMore) break
        }
    }

    suspend fun weights(petId: String): List<PetWeightRecord> {
        val value = authenticated("/pets/$petId/weights") as JSONArray
        // Missing fields fall back to org.json defaults: empty strings for text and NaN for
        // weight.
        return (0 until value.length()).map { index ->
            value.getJSONObject(index).run {
                PetWeightRecord(optString("id"), optString("petId"), optDouble("weight"), optString("recordedAt"), optString("note"))
            }
        }
    }

    /**
     * Same field mapping and defaults as weights().
     */
    suspend fun weight(id: String): PetWeightRecord = (authenticated("/weights/$id") as JSONObject).run {
        PetWeightRecord(optString("id"), optString("petId"), optDouble("weight"), optString("recordedAt"), optString("note"))
    }

    /**
     * The note is trimmed, and the response data is ignored.
     */
    suspend fun createWeight(petId: String, weight: Double, note: String = "") {
        authenticated("/pets/$petId/weights", "POST", JSONObject().put("weight", weight).put("note", note.trim()))
    }

    suspend fun deleteWeight(id: String) {
        authenticated("/weights/$id", "DELETE")
    }

    suspend fun updateWeight(id: String, weight: Double, note: String = "") {
        authenticated("/weights/$id", "PATCH", JSONObject(weightUpdatePayload(weight, note)))
    }

    /**
     * Fetches the whole pet detail only to read its allergens field.
     */
    suspend fun petDetailAllergens(petId: String): String = pet(petId).pet.allergens

    suspend fun updatePetAllergens(petId: String, allergens: String) =
        Pet.fromJson(authenticated("/pets/$petId", "PATCH", JSONObject().put("allergens", allergens.trim())) as JSONObject)

    /**
     * A null attachmentIds leaves the field out of the body, while an empty list sends []. Both
     * create and update use draft.payload() as the base.
     */
    suspend fun saveHealth(
        draft: HealthDraft,
        attachmentIds: List<String>?,
    ): HealthRecord {
        val path = if (draft.id == null) "/pets/${draft.petId}/health-records" else "/health-records/${draft.id}"
        val response = authenticated(
            path = path,
            method = if (draft.id == null) "POST" else "PATCH",
            body = draft.payload().also { payload -> attachmentIds?.let { payload.put("attachmentIds", JSONArray(it)) } },
        ) as JSONObject
        return HealthRecord.fromJson(response)
    }

    suspend fun deleteHealth(id: String) {
        authenticated("/health-records/$id", method = "DELETE")
    }

    suspend fun financeCategories(type: String = ""): List<FinanceCategory> {
        // A blank type sends no query string at all.
        val query = if (type.isBlank()) "" else "?type=$type"
        val array = authenticated("/finance/categories$query") as JSONArray
        return (0 until array.length()).map { FinanceCategory.fromJson(array.getJSONObject(it)) }
    }

    suspend fun financeRecords(
        month: String,
        petId: String,
        type: String,
        categoryId: String,
        page: Int,
    ): FinancePage {
        // month is always sent; the other filters only when non-blank. The page size is 20.
        val query = buildList {
            add("month=$month")
            if (petId.isNotBlank()) add("petId=$petId")
            if (type.isNotBlank()) add("type=$type")
            if (categoryId.isNotBlank()) add("categoryId=$categoryId")
            add("page=$page")
            add("pageSize=20")
        }.joinToString("&")
        val data = authenticated("/finance/records?$query") as JSONObject
        val items = data.getJSONArray("items")
        return FinancePage(
            (0 until items.length()).map { FinanceRecord.fromJson(items.getJSONObject(it)) },
            data.getInt("total"),
            data.getBoolean("hasMore"),
        )
    }

    suspend fun financeRecord(id: String): FinanceRecord {
        val response = authenticated("/finance/records/$id") as JSONObject
        return FinanceRecord.fromJson(response)
    }

    suspend fun financeMonthly(month: String, petId: String): FinanceMonthly {
        // petId is appended only when non-blank.
        val query = "?month=$month" + if (petId.isBlank()) "" else "&petId=$petId"
        val data = authenticated("/finance/statistics/monthly$query") as JSONObject
        return FinanceMonthly.fromJson(data)
    }

    suspend fun saveFinance(draft: FinanceDraft): FinanceRecord {
        val response = authenticated(
            path = if (draft.id == null) "/finance/records" else "/finance/records/${draft.id}",
            method = if (draft.id == null) "POST" else "PATCH",
            body = draft.payload(),
        ) as JSONObject
        return FinanceRecord.fromJson(response)
    }

    suspend fun deleteFinance(id: String) {
        authenticated("/finance/records/$id", method = "DELETE")
    }

    suspend fun financeYearly(year: Int): FinanceYearly {
        val data = authenticated("/finance/statistics/yearly?year=$year") as JSONObject
        return FinanceYearly.fromJson(data)
    }

    suspend fun createFinanceCategory(name: String, icon: String, type: String): FinanceCategory {
        val body = JSONObject().put("name", name).put("icon", icon).put("type", type)
        val response = authenticated("/finance/categories", method = "POST", body = body) as JSONObject
        return FinanceCategory.fromJson(response)
    }

    /**
     * Sends only name and icon, so the type chosen in createFinanceCategory is not part of an
     * update.
     */
    suspend fun updateFinanceCategory(id: String, name: String, icon: String): FinanceCategory {
        val body = JSONObject().put("name", name).put("icon", icon)
        val response = authenticated("/finance/categories/$id", method = "PATCH", body = body) as JSONObject
        return FinanceCategory.fromJson(response)
    }

    suspend fun deleteFinanceCategory(id: String) {
        authenticated("/finance/categories/$id", method = "DELETE")
    }

    /**
     * Reads members from the current-family response. Entries that are not objects are skipped
     * rather than failing the whole list.
     */
    suspend fun careMembers(): List<CareMember> {
        val response = authenticated("/families/current") as JSONObject
        val members = response.optJSONArray("members") ?: return emptyList()
        return (0 until members.length())
            .mapNotNull { members.optJSONObject(it)?.let { member -> CareMember.fromJson(member) } }
    }

    suspend fun careTasks(
        status: String,
        petId: String,
        mine: Boolean,
        page: Int
    ): CarePage {
        // The page size is 50. scope=mine is added only when mine is true, and blank status or
        // petId filters are left out.
        val query = buildList {
            add("page=$page")
            add("pageSize=50")
            if (status.isNotBlank()) add("status=$status")
            if (petId.isNotBlank()) add("petId=$petId")
            if (mine) add("scope=mine")
        }.joinToString("&")
        val response = authenticated("/care/tasks?$query") as JSONObject
        val items = response.getJSONArray("items")
        return CarePage(
            items = (0 until items.length()).map { CareTask.fromJson(items.getJSONObject(it)) },
            total = response.getInt("total"),
            hasMore = response.getBoolean("hasMore")
        )
    }

    suspend fun saveCareTask(draft: CareDraft): CareTask {
        val path = draft.id?.let { "/care/tasks/$it" } ?: "/care/tasks"
        val method = if (draft.id == null) "POST" else "PATCH"
        val response = authenticated(path, method, draft.payload()) as JSONObject
        return CareTask.fromJson(response)
    }

    /**
     * Each state change returns the updated task parsed from the response data.
     */
    suspend fun completeCareTask(id: String): CareTask =
        CareTask.fromJson(authenticated("/care/tasks/$id/complete", "POST") as JSONObject)

    suspend fun reopenCareTask(id: String): CareTask =
        CareTask.fromJson(authenticated("/care/tasks/$id/reopen", "POST") as JSONObject)

    suspend fun cancelCareTask(id: String): CareTask =
        CareTask.fromJson(authenticated("/care/tasks/$id/cancel", "POST") as JSONObject)

    suspend fun deleteCareTask(id: String) {
        authenticated("/care/tasks/$id", "DELETE")
    }

    suspend fun getReminder(id: String): Reminder =
        Reminder.fromJson(authenticated("/reminders/$id") as JSONObject)

    /**
     * confirmCareTaskAbsent relies on this call's 404 reply.
     */
    suspend fun getCareTask(id: String): CareTask =
        CareTask.fromJson(authenticated("/care/tasks/$id") as JSONObject)

    // The key is scoped to the backend and the verified identity, so a pending
    // conversion recorded for one account or server never matches another.
    private fun careConversionKey(
        taskId: String,
        identity: Pair<String, String>? = verifiedIdentity
    ): String? {
        // No verified identity, or a blank task id, gives null. Every caller then returns false or
        // null without touching storage.
        val (user, family) = identity ?: return null
        if (taskId.isBlank()) return null
        // Hashes base, user id and family id joined by NUL with SHA-256 and hex-encodes the
        // result, so the key is the prefix, 64 hex characters, ':' and the taskId. The NUL keeps
        // user "ab" with family "c" apart from user "a" with family "bc".
        val derivative = MessageDigest.getInstance("SHA-256")
            .digest(listOf(base, user, family).joinToString("\u0000").toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return "$CARE_TASK_CONVERSION_PREFIX$derivative:$taskId"
    }

    /**
     * Returns false when there is no identity, or when any entry (pending, reminder or confirmed)
     * already exists for the task, so an existing conversion is not reset. Otherwise writes
     * pending and returns commit's result.
     */
    fun beginCareTaskConversion(taskId: String): Boolean {
        val key = careConversionKey(taskId) ?: return false
        if (conversionPreferences.contains(key)) return false
        return conversionPreferences.edit().putString(key, CARE_CONVERSION_PENDING).commit()
    }

    /**
     * True for any stored state, not only pending. It gives the same answer as
     * hasPendingCareTaskConversion.
     */
    fun isCareTaskConversionPending(taskId: String): Boolean {
        val key = careConversionKey(taskId) ?: return false
        return conversionPreferences.contains(key)
    }

    /**
     * Reads every page of all care tasks and returns false as soon as the id appears. It then
     * fetches the task directly and returns true only for a 404 with code 40400 and the exact
     * not-found message, still under the expected identity. IllegalStateException is thrown when
     * the identity differs at the start, the id is blank, or the paging is inconsistent.
     */
    suspend fun confirmCareTaskAbsent(taskId: String, expectedIdentity: Pair<String, String>): Boolean {
        check(verifiedIdentity == expectedIdentity)
        check(taskId.isNotBlank())
        val seen = mutableSetOf<String>()
        var total: Int? = null
        var page = 1
        var current = careTasks("", "", false, page)
        while (true) {
            // total is fixed from the first page. A later page with a different total fails the
            // check, and so does a blank or repeated task id.
            total = total ?: current.total
            check(total == current.total)
            current.items.forEach { task ->
                check(task.id.isNotBlank() && seen.add(task.id))
            }
            check(seen.size <= current.total)
            // With hasMore, the page must be non-empty and fewer ids than total seen so far; on
            // the last page the ids seen must equal total. Example: total 120 in pages of 50, 50
            // and 20 passes, but a last page of 15 gives 115, not 120, and throws.
            if (current.hasMore) {
                check(current.items.isNotEmpty() && seen.size < current.total)
            } else {
                check(seen.size == current.total)
            }
            if (taskId in seen) return false
            if (!current.hasMore) break
            page += 1
            current = careTasks("", "", false, page)
        }
        // The detail probe only counts while the same identity is still signed in.
        if (verifiedIdentity != expectedIdentity) return false
        // Any successful fetch means the task exists. An exception other than ApiFailure reaches
        // the caller.
        try {
            getCareTask(taskId)
            return false
        } catch (failure: ApiFailure) {
            return failure.status == 404 &&
            failure.code == 40400 &&
            failure.message == "任务不存在或已被删除" &&
            verifiedIdentity == expectedIdentity
        }
    }

    /**
     * Moves pending to reminder:<id>. It is refused when the reminder id is blank or the stored
     * value is not exactly pending. An identity captured earlier writes under that identity's key
     * even if verifiedIdentity has changed since.
     */
    fun recordCareTaskConversionReminder(
        taskId: String,
        reminderId: String,
        identity: Pair<String, String>? = verifiedIdentity
    ): Boolean {
        val key = careConversionKey(taskId, identity) ?: return false
        if (reminderId.isBlank() ||
            conversionPreferences.getString(key, null) != CARE_CONVERSION_PENDING
        ) return false
        // Only this exact reminder id can be confirmed afterward; a failed write leaves the
        // pending entry in place.
        return conversionPreferences
            .edit()
            .putString(key, CARE_CONVERSION_REMINDER_PREFIX + reminderId)
            .commit()
    }

    /**
     * Read only: true when the entry is in one of the three known states, false when it is absent
     * or holds any other value. Nothing is written.
     */
    fun preserveCareTaskConversionUnknown(taskId: String, identity: Pair<String, String>): Boolean {
        val key = careConversionKey(taskId, identity) ?: return false
        val value = conversionPreferences.getString(key, null) ?: return false
        return value.startsWith(CARE_CONVERSION_CONFIRMED_PREFIX) ||
            value == CARE_CONVERSION_PENDING ||
            value.startsWith(CARE_CONVERSION_REMINDER_PREFIX)
    }

    /**
     * Returns false when there is no entry, when it is past pending, or when the removal fails to
     * commit.
     */
    fun releaseCareTaskConversionAfterDefiniteCreateFailure(
        taskId: String,
        identity: Pair<String, String>
    ): Boolean {
        val key = careConversionKey(taskId, identity) ?: return false
        // Only a pending entry can be released; reminder and confirmed entries stay.
        return conversionPreferences.getString(key, null) == CARE_CONVERSION_PENDING &&
            conversionPreferences.edit().remove(key).commit()
    }

    /**
     * Advances reminder:<id> to confirmed:reminder:<id> only when the stored value matches this
     * reminder id, so stored "reminder:r1" becomes "confirmed:reminder:r1". The readers below look
     * for that combined prefix.
     */
    fun setCareTaskConversionReminderConfirmed(
        taskId: String,
        identity: Pair<String, String>,
        reminderId: String
    ): Boolean {
        val key = careConversionKey(taskId, identity) ?: return false
        val reminder = conversionPreferences.getString(key, null) ?: return false
        if (reminder != CARE_CONVERSION_REMINDER_PREFIX + reminderId) return false
        return conversionPreferences
            .edit()
            .putString(key, CARE_CONVERSION_CONFIRMED_PREFIX + reminder)
            .commit()
    }

    /**
     * Removes the entry whatever its state. Returns false when no key can be built or the commit
     * fails; removing a key that is not there still commits.
     */
    fun finishCareTaskConversion(
        taskId: String,
        identity: Pair<String, String>? = verifiedIdentity
    ): Boolean = careConversionKey(taskId, identity)?.let {
        conversionPreferences.edit().remove(it).commit()
    } ?: false

    /**
     * Current-identity form: delegates to finishCareTaskConversion, so it removes the entry in any
     * state.
     */
    fun cancelCareTaskConversionAfterRejectedCreate(taskId: String): Boolean =
        finishCareTaskConversion(taskId)

    /**
     * Identity form: delegates to the two-argument abandonCareTaskConversion, so it removes the
     * entry only while it is pending, unlike the one-argument overload above.
     */
    fun cancelCareTaskConversionAfterRejectedCreate(
        taskId: String,
        identity: Pair<String, String>
    ): Boolean = abandonCareTaskConversion(taskId, identity)

    /**
     * True for any stored state under the current identity.
     */
    fun hasPendingCareTaskConversion(taskId: String): Boolean =
        careConversionKey(taskId)?.let {
            conversionPreferences.contains(it)
        } ?: false

    /**
     * Returns the raw stored value, or null when there is no key or no entry.
     */
    fun conversionState(taskId: String, identity: Pair<String, String>): String? =
        careConversionKey(taskId, identity)?.let { conversionPreferences.getString(it, null) }

    /**
     * Removes the entry only when it is exactly reminder:<reminderId>. A confirmed entry for the
     * same reminder is kept.
     */
    fun abandonCareTaskConversion(taskId: String, identity: Pair<String, String>, reminderId: String): Boolean {
        val key = careConversionKey(taskId, identity) ?: return false
        return conversionPreferences.getString(key, null) ==
            CARE_CONVERSION_REMINDER_PREFIX + reminderId &&
            conversionPreferences.edit().remove(key).commit()
    }

    /**
     * Returns the reminder id from a confirmed entry, so "confirmed:reminder:r1" gives "r1". Any
     * other state, or an empty id after the prefix, gives null.
     */
    fun confirmedCareTaskConversionReminder(
        taskId: String,
        identity: Pair<String, String>? = verifiedIdentity
    ): String? = careConversionKey(taskId, identity)
        ?.let { conversionPreferences.getString(it, null) }
        ?.takeIf { it.startsWith("$CARE_CONVERSION_CONFIRMED_PREFIX$CARE_CONVERSION_REMINDER_PREFIX") }
        ?.substringAfter("$CARE_CONVERSION_CONFIRMED_PREFIX$CARE_CONVERSION_REMINDER_PREFIX")
        ?.takeIf { it.isNotBlank() }

    /**
     * Read-only check with no write: true when the current identity's entry is confirmed.
     */
    fun confirmCareTaskConversion(taskId: String): Boolean =
        careConversionKey(taskId)
            ?.let { conversionPreferences.getString(it, null) }
            ?.startsWith("$CARE_CONVERSION_CONFIRMED_PREFIX$CARE_CONVERSION_REMINDER_PREFIX") == true

    /**
     * Removes the entry only while it is pending. Reminder and confirmed entries stay, and false
     * is returned for them.
     */
    fun abandonCareTaskConversion(taskId: String, identity: Pair<String, String>): Boolean {
        val key = careConversionKey(taskId, identity) ?: return false
        return conversionPreferences.getString(key, null) == CARE_CONVERSION_PENDING &&
            conversionPreferences.edit().remove(key).commit()
    }

    /**
     * Same check as confirmCareTaskConversion, but the identity can be given explicitly.
     */
    fun confirmedCareTaskConversion(
        taskId: String,
        identity: Pair<String, String>? = verifiedIdentity
    ): Boolean = careConversionKey(taskId, identity)
        ?.let { conversionPreferences.getString(it, null) }
        ?.startsWith("$CARE_CONVERSION_CONFIRMED_PREFIX$CARE_CONVERSION_REMINDER_PREFIX") == true

    suspend fun foodRecords(
        petId: String,
        from: String,
        to: String,
        page: Int
    ): FoodPage {
        // The page size is 50. petId, from and to are added only when non-blank.
        val query = buildList {
            add("page=$page")
            add("pageSize=50")
            if (petId.isNotBlank()) add("petId=$petId")
            if (from.isNotBlank()) add("from=$from")
            if (to.isNotBlank()) add("to=$to")
        }.joinToString("&")
        val data = authenticated("/food-records?$query") as JSONObject
        val items = data.getJSONArray("items")
        return FoodPage(
            items = List(items.length()) { FoodRecord.fromJson(items.getJSONObject(it)) },
            total = data.getInt("total"),
            hasMore = data.getBoolean("hasMore"),
            page = data.optInt("page", page)
        )
    }

    suspend fun createFoodRecord(draft: FoodDraft): FoodRecord =
        FoodRecord.fromJson(authenticated("/food-records", "POST", draft.payload()) as JSONObject)

    suspend fun updateFoodRecord(draft: FoodDraft): FoodRecord =
        FoodRecord.fromJson(
            authenticated("/food-records/${draft.id}", "PATCH", draft.payload()) as JSONObject
        )

    suspend fun deleteWeightRecord(id: String) {
        authenticated("/weight-records/$id", "DELETE")
    }

    suspend fun deleteFoodRecord(id: String) {
        authenticated("/food-records/$id", "DELETE")
    }

    /**
     * The main path for signed-in calls: it switches to IO and holds the instance Mutex for the
     * request and any token renewal. It returns data as Any (a JSONObject, a JSONArray, another
     * JSON value or JSONObject.NULL) for callers to cast.
     */
    private suspend fun authenticated(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
    ): Any = withContext(Dispatchers.IO) {
        lock.withLock {
            withRefresh { request(path, method, body) }
        }
    }

    // Retries the block once after renewing the access token with the refresh cookie.
    private fun <T> withRefresh(block: () -> T): T =
        try { block() } catch (error: ApiFailure) {
            // Only a 401 with a stored cookie leads to a renewal; other failures, and a 401
            // without a cookie, go straight to the caller. A 401 from the refresh call itself is
            // not caught here, so each block is renewed at most once.
            if (error.status != 401 || sharedCookie.isNullOrEmpty()) throw error
            withRefreshGate {
                // request sends the current cookie and may replace it with a newer ph_rt value
                // from Set-Cookie. The new token and that cookie are then saved together.
                val data = request("/auth/refresh", "POST") as JSONObject
                sharedToken = data.getString("accessToken")
                sessionVault.save(sharedToken, sharedCookie)
            }
            // The block is rerun outside the gate, and a second failure propagates unchanged.
            block()
        }

    /**
     * Makes a single HTTP exchange. Every response must be a JSON envelope with code 0; otherwise
     * ApiFailure carries the HTTP status, the first error or the message, and the envelope code.
     */
    private fun request(
        path: String,
        method: String,
        body: JSONObject? = null,
        includeSession: Boolean = true,
        // request never retries by itself (withRefresh and withRetry do); callers that pass
        // false say the call must stay a single attempt.
        @Suppress("UNUSED_PARAMETER") allowRetry: Boolean = true,
        query: Map<String, String> = emptyMap(),
    ): Any {
        val uriBuilder = Uri.parse(base + "/api/v1" + path).buildUpon()
        // appendQueryParameter encodes each name and value, but path is used as given, so any
        // query text callers put in path goes out unchanged.
        query.forEach { (name, value) -> uriBuilder.appendQueryParameter(name, value) }
        val connection = URL(uriBuilder.build().toString()).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            // Redirects are not followed. A 3xx is read like a success and fails unless its body
            // is a JSON envelope with code 0.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-TalnoLin-Client", "app")
            if (includeSession && !sharedToken.isNullOrEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer $sharedToken")
            }
            if (includeSession && !sharedCookie.isNullOrEmpty()) {
                connection.setRequestProperty("Cookie", sharedCookie)
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Kotlin's toByteArray defaults to UTF-8, which matches the charset declared in
                // Content-Type.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            // From status 400 on, the body is read from errorStream. A null stream counts as empty
            // text.
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            val source = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // Any non-JSON body, including an empty one, becomes IOException. withRetry treats
            // that as retryable, and withRefresh does not renew for it.
            val json = try { JSONObject(source) } catch (error: Throwable) { throw IOException("服务暂时无法响应，请稍后重试", error) }
            // With -1 as the default, a body without code counts as a failure even with status
            // 200.
            if (code >= 400 || json.optInt("code", -1) != 0) {
                val errors = json.optJSONArray("errors")
                val message = if (errors != null && errors.length() > 0) errors.optString(0) else json.optString("message", "请求失败")
                throw ApiFailure(code, message, json.optInt("code", -1))
            }
            // Keep the refresh cookie the server hands out with the response.
            if (includeSession) {
                // Cookies are stored only from successful responses, because failures throw above.
                // Only the first Set-Cookie value starting with ph_rt= is kept, cut to name=value.
                // Sessionless calls never touch sharedCookie.
                for ((name, values) in connection.headerFields) {
                    if (name?.equals("Set-Cookie", ignoreCase = true) == true) {
                        val refreshCookie = values.orEmpty().firstOrNull { it.trimStart().startsWith("$REFRESH_COOKIE=") }
                        if (refreshCookie != null) {
                            sharedCookie = refreshCookie.substringBefore(';').trim()
                            break
                        }
                    }
                }
            }
            // A missing data field becomes JSONObject.NULL, so a caller that casts it to
            // JSONObject or JSONArray gets ClassCastException.
            return json.opt("data") ?: JSONObject.NULL
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Checks the cache first. It then accepts either an internal upload path, relative or on the
     * same host as base, fetched with the token under the Mutex with one renewal, or any other
     * https URL, fetched without credentials. A string that does not parse, or matches neither
     * case, returns null. Only decoded bitmaps are cached.
     */
    suspend fun avatar(value: String): Bitmap? = withContext(Dispatchers.IO) {
        images[value]?.let { return@withContext it }
        val uri = runCatching { URI(value) }.getOrNull() ?: return@withContext null
        // The whole path must match: "/api/v1/uploads/abc" qualifies, while
        // "/api/v1/uploads/abc/x" does not. The id may contain letters, digits, '_' and '-'.
        val internal = Regex("""/api/v1/uploads/[A-Za-z0-9_-]+""").matches(uri.path.orEmpty()) &&
            (uri.host == null || uri.host == URI(base).host)
        // The host comparison is exact. An upload path on another host is not internal, and it
        // counts as external only over https.
        val external = !internal && uri.scheme == "https" && !uri.host.isNullOrBlank()
        if (!internal && !external) return@withContext null
        // External images skip the Mutex, and a 401 for them is not renewed.
        val bitmap = if (external) download(false, uri, value) else lock.withLock { withRefresh { download(true, uri, value) } }
        bitmap?.let { images.put(value, it) }
        bitmap
    }

    private fun download(internal: Boolean, uri: URI, value: String): Bitmap? {
        // For internal images the URL is rebuilt from base plus the path only, dropping any host
        // or query in value.
        val url = if (internal) base + uri.path else value
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 10_000
            connection.instanceFollowRedirects = false
            if (internal) connection.setRequestProperty("Authorization", "Bearer $sharedToken")
            // Thrown only for internal fetches, so withRefresh in avatar can renew and try again.
            // Any other status than 200, or a content type that is not an image, returns null.
            if (connection.responseCode == 401 && internal) throw ApiFailure(401, "登录已失效")
            if (connection.responseCode != 200 || !connection.contentType.orEmpty().startsWith("image/")) return null
            // A body larger than 10 MiB returns null instead of being decoded.
            val raw = connection.inputStream.use { stream -> stream.readBytesLimited(10 * 1024 * 1024) } ?: return null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // A bounds-only decode reads width and height without allocating pixels.
            BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
            // Downsample until both sides fit within 512 pixels.
            var sample = 1
            // Example: 2000x1500 gives sample 4 (500x375), and 512x512 stays at 1. Undecodable
            // bytes leave the bounds at -1, so the sample stays 1 and the final decode returns
            // null.
            while (bounds.outWidth / sample > 512 || bounds.outHeight / sample > 512) sample *= 2
            return BitmapFactory.decodeByteArray(raw, 0, raw.size, BitmapFactory.Options().apply { inSampleSize = sample })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Null for a missing key or JSON null. Otherwise getString, which also turns numbers into
     * text.
     */
    private fun JSONObject.stringOrNull(name: String): String? =
        if (has(name) && !isNull(name)) getString(name) else null

    /**
     * Also null for an empty string. Otherwise optDouble, which gives NaN for text that is not a
     * number.
     */
    private fun JSONObject.doubleOrNull(name: String): Double? =
        if (has(name) && !isNull(name) && !getString(name).isNullOrEmpty()) optDouble(name) else null

    /**
     * optInt gives 0 for text that is not a number, so "abc" becomes 0 rather than null.
     */
    private fun JSONObject.intOrNull(name: String): Int? =
        if (has(name) && !isNull(name) && !getString(name).isNullOrEmpty()) optInt(name) else null
}
