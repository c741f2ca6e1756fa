package com.talnolin.app.data

import android.net.Uri
import com.talnolin.app.auth.FusionAuthBackend
import org.json.JSONArray
import org.json.JSONObject

// This part holds the account, session, notification preference and family
// activity calls. The members listed below are declared elsewhere in this class.
//
// Used here, declared elsewhere:
//   private val refreshGate: ReentrantLock (companion object)
//   private suspend fun authenticated(path: String, method: String = ..., body: JSONObject? = ...): Any?
class TalnoLinApi : FusionAuthBackend {
    /**
     * Volatile so that a value written by me() on one thread is seen by currentUserId on another.
     */
    @Volatile
    private var verifiedIdentity: Pair<String, String>? = null

    companion object {
        // Runs block while holding refreshGate.
        private inline fun <T> withRefreshGate(block: () -> T): T {
            // lock() is outside the try, so unlock() runs only after the lock has been taken.
            refreshGate.lock()
            try {
                return block()
            } finally {
                refreshGate.unlock()
            }
        }
    }

    suspend fun me(): JSONObject {
        val body = authenticated("/users/me") as JSONObject
        val userId = body.optJSONObject("user")?.optString("id").orEmpty()
        val familyId = body.optJSONObject("family")?.optString("id").orEmpty()
        // Both ids must be non-blank to cache the identity. Otherwise the cache is cleared, so
        // currentUserId calls /users/me again.
        verifiedIdentity = if (userId.isNotBlank() && familyId.isNotBlank()) userId to familyId else null
        return body
    }

    suspend fun currentUserId(): String {
        // The cached id avoids a network call. Only me() refreshes or clears it.
        verifiedIdentity?.first?.let { return it }
        return me().optJSONObject("user")?.optString("id").orEmpty()
    }

    suspend fun saveUserAvatar(avatar: String): JSONObject =
        authenticated("/users/me", "PATCH", JSONObject().put("avatar", avatar)) as JSONObject

    suspend fun saveUserProfile(nickname: String, email: String): JSONObject =
        authenticated("/users/me", "PATCH", JSONObject().put("nickname", nickname).put("email", email.ifBlank { JSONObject.NULL })) as JSONObject

    suspend fun savePushEnabled(enabled: Boolean): JSONObject =
        authenticated("/users/me", "PATCH", JSONObject().put("pushEnabled", enabled)) as JSONObject

    suspend fun saveNotificationPrefs(
        leadMinutes: Int,
        quietStart: String,
        quietEnd: String,
    ): JSONObject = authenticated(
        "/users/me",
        "PATCH",
        notificationPrefsPayload(leadMinutes, quietStart, quietEnd),
    ) as JSONObject

    suspend fun sessions(): List<SessionInfo> {
        val array = authenticated("/users/me/sessions") as JSONArray
        return (0 until array.length()).map { SessionInfo.fromJson(array.getJSONObject(it)) }
    }

    suspend fun revokeSession(sessionId: String) {
        authenticated("/users/me/sessions/$sessionId", "DELETE")
    }

    suspend fun currentFamily(): JSONObject = authenticated("/families/current") as JSONObject

    suspend fun familyActivities(
        type: String = "",
        petId: String = "",
        actorId: String = "",
        page: Int = 1,
        limit: Int = 20,
    ): FamilyActivityFeed {
        val parameters = buildList {
            // Blank filters are left out of the query, and the others are URI-encoded.
            if (type.isNotBlank()) add("type=${Uri.encode(type)}")
            if (petId.isNotBlank()) add("petId=${Uri.encode(petId)}")
            if (actorId.isNotBlank()) add("actorId=${Uri.encode(actorId)}")
            // The page is at least 1 and the limit is within 1..50, so a limit of 100 is sent as
            // 50.
            add("page=${page.coerceAtLeast(1)}")
            add("limit=${limit.coerceIn(1, 50)}")
        }
        val body = authenticated("/families/activities?${parameters.joinToString("&")}") as JSONObject
        val array = body.optJSONArray("activities")
        // A missing activities array gives an empty list. Missing page or limit falls back to the
        // requested values, clamped the same way.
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
}
