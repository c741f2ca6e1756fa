/*
 * Stores at most one draft per user and pet as draftJson text in private shared preferences. A
 * blank user id makes save, load and clear do nothing.
 */
package com.talnolin.app.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class PetDraftStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("luvow_pet_drafts", Context.MODE_PRIVATE)
    /**
     * Every unsaved pet of a user shares the "new" slot.
     */
    fun key(userId: String, petId: String?) = "pet_${petId ?: "new"}_$userId"

    fun save(userId: String, draft: PetDraft) {
        if (userId.isBlank()) return
        prefs.edit().putString(key(userId, draft.id), draft.draftJson().toString()).apply()
    }

    fun load(userId: String, petId: String?): PetDraft? {
        if (userId.isBlank()) return null
        val raw = prefs.getString(key(userId, petId), null) ?: return null
        // Malformed stored text yields null instead of an exception.
        return runCatching { PetDraft.fromDraftJson(JSONObject(raw)) }.getOrNull()
    }

    fun clear(userId: String, petId: String?) {
        if (userId.isBlank()) return
        prefs.edit().remove(key(userId, petId)).apply()
    }

    /**
     * Removes drafts of every user, not just one.
     */
    fun clearAll() = prefs.edit().clear().apply()
}
