package com.talnolin.app.data

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import com.talnolin.app.BuildConfig
import com.talnolin.app.auth.FusionAuthBackend
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class TalnoLinApi : FusionAuthBackend {
    /**
     * Trailing slashes are dropped so paths starting with "/" don't produce "//".
     */
    private val baseUrl = BuildConfig.PET_HOME_URL.trim().trimEnd('/')
    @Volatile private var verifiedIdentity: Pair<String, String>? = null
    /**
     * inSampleSize 2 halves width and height, so a 1000x800 image decodes to 500x400.
     */
    private val images = ImageCache(maxEntries = 40) { bytes ->
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = 2 })?.asImageBitmap()
    }

    suspend fun previewFamily(code: String): JSONObject {
        return authenticated("/families/join-preview", "POST", JSONObject().put("code", code)) as JSONObject
    }

    suspend fun familyRequests(): List<JoinRequest> {
        val result = authenticated("/families/join-requests") as JSONArray
        return parseJoinRequests(result)
    }

    suspend fun reviewFamilyRequest(id: String, memberDecision: String, decisions: Map<String, String>, source: Boolean = false) {
        authenticated("/families/join-requests/$id/${if (source) "source-review" else "review"}", "PATCH", JSONObject()
            .put("pets", JSONArray(decisions.map { JSONObject().put("id", it.key).put("decision", it.value) }))
            .apply {
                // Source reviews carry only per-pet decisions, never a member decision.
                if (!source) put("memberDecision", memberDecision)
            })
    }

    suspend fun confirmFamilyRequest(id: String) {
        authenticated("/families/join-requests/$id/confirm", "POST")
        invalidateFamilyState()
    }

    suspend fun withdrawFamilyRequest(id: String) {
        authenticated("/families/join-requests/$id", "DELETE")
    }

    suspend fun switchFamily(id: String) {
        authenticated("/families/switch", "POST", JSONObject().put("familyId", id))
        invalidateFamilyState()
    }

    suspend fun rotateFamilyInvite(): JSONObject = authenticated("/families/invitations", "POST") as JSONObject

    suspend fun updateFamilyMemberRole(id: String, role: String): Any? = authenticated("/families/members/$id", "PATCH", JSONObject().put("role", role))

    suspend fun removeFamilyMember(id: String) {
        authenticated("/families/members/$id", "DELETE")
    }

    suspend fun notifications(): List<AppNotification> {
        // Only the first 50 notifications are fetched.
        val result = authenticated("/notifications?page=1&pageSize=50") as JSONObject
        // A response without "items" yields an empty list.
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
        return (authenticated("/notifications/unread-count") as JSONObject).getInt("count")
    }

    suspend fun joinFamily(code: String, petIds: List<String> = emptyList()): JSONObject {
        val joinedIds = JSONArray()
        // Duplicate pet ids are sent once; the code is trimmed and uppercased before sending.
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
     * Called after membership changes so the cached identity and images from the previous family
     * are not reused.
     */
    private fun invalidateFamilyState() {
        verifiedIdentity = null
        images.evictAll()
    }

    companion object {
        // Shared by all instances so that only one token refresh runs at a time.
        private val refreshGate = ReentrantLock()

        private fun <T> withRefreshGate(block: () -> T): T {
            refreshGate.lock()
            try {
                return block()
            } finally {
                refreshGate.unlock()
            }
        }
    }

    /**
     * On a 401 this refreshes once and retries, then re-verifies the session and retries once
     * more; any other status is rethrown unchanged.
     */
    private suspend fun authenticated(path: String, method: String = "GET", body: JSONObject? = null): Any = withContext(Dispatchers.IO) {
        val (token, refreshToken) = FusionAuth.validAccess()
        val tokenIdentity = FusionAuth.tokenIdentity(refreshToken)
        try {
            request(path, method, token, body)
        } catch (error: ApiException) {
            if (error.status != 401) throw error
            // The gate blocks its thread, which here is an IO thread, and serialises refreshes
            // across all instances.
            val refreshed = withRefreshGate {
                val current = FusionAuth.validAccess()
                // Refresh only if no other caller has rotated the refresh token since this request
                // began; otherwise reuse the newer tokens instead of refreshing with a stale one.
                if (current.refreshToken == refreshToken) {
                    FusionAuth.refresh()
                } else {
                    current
                }
            }
            try {
                request(path, method, refreshed.accessToken, body)
            } catch (retryError: ApiException) {
                if (retryError.status != 401) throw retryError
                val reverified = FusionAuth.verifySession()
                val reverifiedIdentity = FusionAuth.tokenIdentity(reverified.refreshToken)
                // Give up unless verification produced a new access token for the same identity as
                // the original request.
                if (reverified.accessToken == refreshed.accessToken || tokenIdentity.variesWith(reverifiedIdentity)) {
                    throw retryError
                }
                verifiedIdentity = tokenIdentity
                request(path, method, reverified.accessToken, body)
            }
        }
    }

}
