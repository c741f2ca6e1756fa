/*
 * Turns one health record JSON object into an immutable value, reducing nested objects to strings
 * and absent fields to empty values.
 */
package com.talnolin.app.data

import org.json.JSONObject

data class HealthRecord(
    val id: String,
    val petId: String,
    val petName: String,
    val type: String,
    val title: String,
    val recordDate: String,
    val description: String,
    val hospital: String,
    val details: String,
    val nextDueAt: String,
    val creator: String,
    val attachments: List<HealthAttachment>,
) {
    /**
     * Unknown or unmapped types fall back to the fixed default label.
     */
    val typeText: String get() = healthTypes[type] ?: "健康记录"

    companion object {
        // JSON null becomes an empty string instead of "null"
        private fun JSONObject.text(name: String) = if (isNull(name)) "" else optString(name)

        fun fromJson(j: JSONObject) = HealthRecord(
            id = j.text("id"),
            petId = j.text("petId"),
            petName = j.text("petName"),
            type = j.text("type"),
            title = j.text("title"),
            recordDate = j.text("recordDate"),
            description = j.text("description"),
            hospital = j.text("hospital"),
            details = j.optJSONObject("details")?.toString() ?: "{}",
            nextDueAt = j.text("nextDueAt"),
            creator = j.optJSONObject("creator")?.optString("nickname").orEmpty(),
            attachments = j.optJSONArray("attachments")?.let { items ->
                List(items.length()) { index -> items.getJSONObject(index) }.map { item -> HealthAttachment.fromJson(item) }
            }.orEmpty(),
        )
    }
}
