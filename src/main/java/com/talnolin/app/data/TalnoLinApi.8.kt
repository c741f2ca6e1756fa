package com.talnolin.app.data

import com.talnolin.app.auth.FusionAuthBackend
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

class TalnoLinApi : FusionAuthBackend {

    suspend fun reopenReminder(id: String) = Reminder.fromJson(authenticated("/reminders/$id/reopen", "POST") as JSONObject)

    suspend fun deleteReminder(id: String) {
        authenticated("/reminders/$id", "DELETE")
    }

    suspend fun healthRecords(petId: String, type: String, page: Int): HealthPage {
        // A blank type leaves out the filter, so page 2 with type "vaccine" gives
        // "page=2&pageSize=20&type=vaccine".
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

    suspend fun allHealthRecords(petId: String): List<HealthRecord> = buildList {
        var page = 1
        while (true) {
            // An empty type asks for every record type; the post-increment requests pages 1, 2, 3…
            // in order.
            val result = healthRecords(petId, "", page++)
            addAll(result.items)
            // Stops with an error when the server reports more pages but sends an empty one, since
            // looping on would never end.
            check(!result.hasMore || result.items.isNotEmpty()) { "健康记录分页不完整，请重试" }
            if (!result.hasMore) break
        }
    }

    suspend fun weights(petId: String): List<PetWeightRecord> {
        // The cast fails if this endpoint returns anything other than a JSON array.
        val value = authenticated("/pets/$petId/weights") as JSONArray
        return (0 until value.length()).map { index ->
            value.getJSONObject(index).run {
                // Missing fields come back as empty strings, and a missing weight as NaN, rather
                // than throwing.
                PetWeightRecord(optString("id"), optString("petId"), optDouble("weight"), optString("recordedAt"), optString("note"))
            }
        }
    }

    suspend fun weight(id: String): PetWeightRecord = (authenticated("/weights/$id") as JSONObject).run {
        PetWeightRecord(optString("id"), optString("petId"), optDouble("weight"), optString("recordedAt"), optString("note"))
    }

    suspend fun createWeight(petId: String, weight: Double, note: String = "") {
        authenticated("/pets/$petId/weights", "POST", JSONObject().put("weight", weight).put("note", note.trim()))
    }

    suspend fun deleteWeight(id: String) {
        authenticated("/weights/$id", "DELETE")
    }

    suspend fun updateWeight(id: String, weight: Double, note: String = "") {
        authenticated("/weights/$id", "PATCH", JSONObject(weightUpdatePayload(weight, note)))
    }

    suspend fun petDetailAllergens(petId: String): String = pet(petId).pet.allergens

    suspend fun updatePetAllergens(petId: String, allergens: String) =
        Pet.fromJson(authenticated("/pets/$petId", "PATCH", JSONObject().put("allergens", allergens.trim())) as JSONObject)

    companion object {
        // Runs the block while holding the shared refresh lock.
        private fun <T> withRefreshGate(block: () -> T): T {
            refreshGate.withLock {
                return block()
            }
        }
    }
}
