package com.talnolin.app.data

import android.content.Context
import android.content.SharedPreferences
import com.talnolin.app.auth.FusionAuthBackend
import java.security.MessageDigest
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONObject

private const val CARE_TASK_CONVERSION_PREFIX = "conversion:"

class TalnoLinApi(
    private val context: Context,
    private val tokens: TokenStore,
    private val preferences: SharedPreferences,
    private val conversionPreferences: SharedPreferences,
    baseUrl: String
) : FusionAuthBackend {
    private val base = normalizeTalnoLinBaseUrl(baseUrl)
    @Volatile private var profileSnapshot: Profile? = null
    @Volatile private var verifiedIdentity: Pair<String, String>? = null

    companion object {
        /**
         * The lock lives in the companion object, so every instance shares one gate.
         */
        private val refreshGate = ReentrantLock()
        private fun <T> withRefreshGate(block: () -> T): T = refreshGate.withLock(block)
    }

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
        val query = buildList {
            add("page=$page")
            add("pageSize=50")
            if (status.isNotBlank()) add("status=$status")
            if (petId.isNotBlank()) add("petId=$petId")
            if (mine) add("scope=mine")
        }.joinToString("&")
        val response = authenticated("/care/tasks?$query") as JSONObject
        // Unlike careMembers, missing "items", "total" or "hasMore" throws JSONException instead
        // of yielding an empty result.
        val items = response.getJSONArray("items")
        return CarePage(
            items = (0 until items.length()).map { CareTask.fromJson(items.getJSONObject(it)) },
            total = response.getInt("total"),
            hasMore = response.getBoolean("hasMore")
        )
    }

    suspend fun saveCareTask(draft: CareDraft): CareTask {
        // A null id creates a task with POST; otherwise the existing task is patched.
        val path = draft.id?.let { "/care/tasks/$it" } ?: "/care/tasks"
        val method = if (draft.id == null) "POST" else "PATCH"
        val response = authenticated(path, method, draft.payload()) as JSONObject
        return CareTask.fromJson(response)
    }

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

    suspend fun getCareTask(id: String): CareTask =
        CareTask.fromJson(authenticated("/care/tasks/$id") as JSONObject)

    // The key is scoped to the backend and the verified identity, so a pending
    // conversion recorded for one account or server never matches another.
    private fun careConversionKey(
        taskId: String,
        identity: Pair<String, String>? = verifiedIdentity
    ): String? {
        // With no verified identity or a blank task id, no key exists, so begin and pending checks
        // both return false.
        val (family, user) = identity ?: return null
        if (taskId.isBlank()) return null
        // Joining with NUL keeps the fields from running together, so "ab"+"c" and "a"+"bc" give
        // different digests; the 32-byte hash becomes 64 hex characters, e.g. "conversion:<64
        // hex>:task42".
        val derivative = MessageDigest.getInstance("SHA-256")
            .digest(listOf(base, family, user).joinToString("\u0000").toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return "$CARE_TASK_CONVERSION_PREFIX$derivative:$taskId"
    }

    fun beginCareTaskConversion(taskId: String): Boolean {
        val key = careConversionKey(taskId) ?: return false
        // Only the first call for a key records it; a key already present returns false whether
        // its earlier write came from this instance or not.
        if (conversionPreferences.contains(key)) return false
        // commit() writes synchronously and returns false if the write fails, so true means the
        // pending mark was persisted.
        return conversionPreferences.edit().putString(key, "pending").commit()
    }

    fun isCareTaskConversionPending(taskId: String): Boolean {
        val key = careConversionKey(taskId) ?: return false
        return conversionPreferences.contains(key)
    }
}
