package com.talnolin.app.data

import android.content.SharedPreferences
import com.talnolin.app.auth.FusionAuthBackend
import kotlin.concurrent.withLock
import org.json.JSONObject

class TalnoLinApi(
    private val conversionPreferences: SharedPreferences
) : FusionAuthBackend {

    companion object {
        private const val CARE_CONVERSION_PENDING = "pending"
        private const val CARE_CONVERSION_REMINDER_PREFIX = "reminder:"
        private const val CARE_CONVERSION_CONFIRMED_PREFIX = "confirmed:"

        /**
         * Runs block while holding refreshGate and passes its result through.
         */
        private fun <T> withRefreshGate(block: () -> T): T {
            refreshGate.withLock { return block() }
        }
    }

    /**
     * Read from other threads and used as a default argument, so each read sees the latest
     * sign-in.
     */
    @Volatile
    private var verifiedIdentity: Pair<String, String>? = null

    /**
     * Succeeds only after a full, self-consistent listing and a precise 404. Any inconsistency
     * between pages throws from check instead of returning false.
     */
    suspend fun confirmCareTaskAbsent(taskId: String, expectedIdentity: Pair<String, String>): Boolean {
        check(verifiedIdentity == expectedIdentity)
        check(taskId.isNotBlank())
        val seen = mutableSetOf<String>()
        var total: Int? = null
        var page = 1
        var current = careTasks("", "", false, page)
        while (true) {
            total = total ?: current.total
            // Every page must report the same total as the first, or the walk stops by throwing.
            check(total == current.total)
            current.items.forEach { task ->
                check(task.id.isNotBlank() && seen.add(task.id))
            }
            check(seen.size <= current.total)
            if (current.hasMore) {
                // A page that claims more but is empty, or already covers the total, would never
                // end the loop.
                check(current.items.isNotEmpty() && seen.size < current.total)
            } else {
                // On the last page the distinct ids must equal the total exactly, so a short
                // listing cannot count as absence.
                check(seen.size == current.total)
            }
            if (taskId in seen) return false
            if (!current.hasMore) break
            page += 1
            current = careTasks("", "", false, page)
        }
        // The detail probe only counts while the same identity is still signed in.
        if (verifiedIdentity != expectedIdentity) return false
        try {
            getCareTask(taskId)
            return false
        } catch (failure: ApiFailure) {
            // Only this exact status, code and message, with the identity still unchanged, counts
            // as absent. Any other failure returns false.
            return failure.status == 404 &&
            failure.code == 40400 &&
            failure.message == "任务不存在或已被删除" &&
            verifiedIdentity == expectedIdentity
        }
    }

    fun recordCareTaskConversionReminder(
        taskId: String,
        reminderId: String,
        identity: Pair<String, String>? = verifiedIdentity
    ): Boolean {
        // With no key, nothing is read or written.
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

    fun preserveCareTaskConversionUnknown(taskId: String, identity: Pair<String, String>): Boolean {
        val key = careConversionKey(taskId, identity) ?: return false
        val value = conversionPreferences.getString(key, null) ?: return false
        // True for any of the three known states. A missing or unrecognised value gives false.
        return value.startsWith(CARE_CONVERSION_CONFIRMED_PREFIX) ||
            value == CARE_CONVERSION_PENDING ||
            value.startsWith(CARE_CONVERSION_REMINDER_PREFIX)
    }

    fun releaseCareTaskConversionAfterDefiniteCreateFailure(
        taskId: String,
        identity: Pair<String, String>
    ): Boolean {
        val key = careConversionKey(taskId, identity) ?: return false
        // Only a pending entry can be released; reminder and confirmed entries stay.
        return conversionPreferences.getString(key, null) == CARE_CONVERSION_PENDING &&
            conversionPreferences.edit().remove(key).commit()
    }

    fun setCareTaskConversionReminderConfirmed(
        taskId: String,
        identity: Pair<String, String>,
        reminderId: String
    ): Boolean {
        val key = careConversionKey(taskId, identity) ?: return false
        val reminder = conversionPreferences.getString(key, null) ?: return false
        // Accepts only the reminder recorded earlier. The stored value keeps that prefix, so
        // reminderId "r1" goes from "reminder:r1" to "confirmed:reminder:r1".
        if (reminder != CARE_CONVERSION_REMINDER_PREFIX + reminderId) return false
        return conversionPreferences
            .edit()
            .putString(key, CARE_CONVERSION_CONFIRMED_PREFIX + reminder)
            .commit()
    }

    fun finishCareTaskConversion(
        taskId: String,
        identity: Pair<String, String>? = verifiedIdentity
    ): Boolean = careConversionKey(taskId, identity)?.let {
        // Removes the entry whatever its state. The default identity is read from verifiedIdentity
        // at call time.
        conversionPreferences.edit().remove(it).commit()
    } ?: false

    /**
     * This overload drops any state, while the two-argument one releases only a pending entry.
     */
    fun cancelCareTaskConversionAfterRejectedCreate(taskId: String): Boolean =
        finishCareTaskConversion(taskId)

    fun cancelCareTaskConversionAfterRejectedCreate(
        taskId: String,
        identity: Pair<String, String>
    ): Boolean = abandonCareTaskConversion(taskId, identity)

    /**
     * Present in any state, whether pending, reminder or confirmed.
     */
    fun hasPendingCareTaskConversion(taskId: String): Boolean =
        careConversionKey(taskId)?.let {
            conversionPreferences.contains(it)
        } ?: false

    fun conversionState(taskId: String, identity: Pair<String, String>): String? =
        careConversionKey(taskId, identity)?.let { conversionPreferences.getString(it, null) }

    /**
     * Removes the entry only while it still holds this exact reminder. A confirmed entry stays.
     */
    fun abandonCareTaskConversion(taskId: String, identity: Pair<String, String>, reminderId: String): Boolean {
        val key = careConversionKey(taskId, identity) ?: return false
        return conversionPreferences.getString(key, null) ==
            CARE_CONVERSION_REMINDER_PREFIX + reminderId &&
            conversionPreferences.edit().remove(key).commit()
    }

    /**
     * Returns the id from "confirmed:reminder:<id>". A blank id gives null, as do pending and
     * unconfirmed reminder entries.
     */
    fun confirmedCareTaskConversionReminder(
        taskId: String,
        identity: Pair<String, String>? = verifiedIdentity
    ): String? = careConversionKey(taskId, identity)
        ?.let { conversionPreferences.getString(it, null) }
        ?.takeIf { it.startsWith("$CARE_CONVERSION_CONFIRMED_PREFIX$CARE_CONVERSION_REMINDER_PREFIX") }
        ?.substringAfter("$CARE_CONVERSION_CONFIRMED_PREFIX$CARE_CONVERSION_REMINDER_PREFIX")
        ?.takeIf { it.isNotBlank() }

    fun confirmCareTaskConversion(taskId: String): Boolean =
        careConversionKey(taskId)
            ?.let { conversionPreferences.getString(it, null) }
            ?.startsWith("$CARE_CONVERSION_CONFIRMED_PREFIX$CARE_CONVERSION_REMINDER_PREFIX") == true

    fun abandonCareTaskConversion(taskId: String, identity: Pair<String, String>): Boolean {
        val key = careConversionKey(taskId, identity) ?: return false
        return conversionPreferences.getString(key, null) == CARE_CONVERSION_PENDING &&
            conversionPreferences.edit().remove(key).commit()
    }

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
        // Blank filters are left out of the query. The page size is fixed at 50.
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
}
