/*
 * Builds a pet detail model from a required pet object and an optional overview object holding
 * weight, reminder, health and count summaries. If overview is missing, an empty object stands in
 * for it. Every summary then comes out null and both counts come out zero.
 */
package com.talnolin.app.data

import org.json.JSONObject

data class PetDetail(
    val pet: Pet,
    val latestWeight: WeightSummary?,
    val nextVaccine: ReminderSummary?,
    val nextDeworming: ReminderSummary?,
    val lastHealth: HealthSummary?,
    val healthCount: Int,
    val pendingCount: Int
) {
    companion object {
        fun fromJson(j: JSONObject): PetDetail {
            val overview = j.optJSONObject("overview") ?: JSONObject()
            return PetDetail(
                pet = Pet.fromJson(j.getJSONObject("pet")),
                latestWeight = overview.optJSONObject("latestWeight")?.let {
                    WeightSummary(it.number("weight"), it.text("recordedAt"))
                },
                nextVaccine = fromJsonReminder(overview, "nextVaccine"),
                nextDeworming = fromJsonReminder(overview, "nextDeworming"),
                lastHealth = overview.optJSONObject("lastHealthRecord")?.let {
                    HealthSummary(it.text("title"), it.text("recordDate"), it.text("hospital"))
                },
                healthCount = overview.optJSONObject("counts")?.optInt("healthRecords") ?: 0,
                pendingCount = overview.optJSONObject("counts")?.optInt("pendingReminders") ?: 0
            )
        }

        /**
         * Shared by the vaccine and deworming entries. The JSON flag isOverdue maps to overdue,
         * and a missing flag reads as false.
         */
        private fun fromJsonReminder(overview: JSONObject, key: String): ReminderSummary? {
            return overview.optJSONObject(key)?.let {
                ReminderSummary(
                    title = it.text("title"),
                    dueAt = it.text("dueAt"),
                    overdue = it.optBoolean("isOverdue")
                )
            }
        }
    }
}
