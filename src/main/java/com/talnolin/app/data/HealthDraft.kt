/*
 * HealthDraft holds the editable state of one health record: fromRecord fills it from a stored
 * HealthRecord, validate checks it, and payload turns it into a JSON request body. The original
 * fields keep the stored details, type and timestamps, so payload can merge into the old details
 * and keep timestamps whose day is unchanged. The attachment fields track stored files, removals,
 * pending uris, uploaded ids and per-attachment notes.
 */
package com.talnolin.app.data

import java.time.LocalDate
import org.json.JSONException
import org.json.JSONObject

data class HealthDraft(
    val id: String? = null,
    val petId: String = "",
    val type: String = "VACCINE",
    val title: String = "",
    val recordDate: String = LocalDate.now(healthZone).toString(),
    val hospital: String = "",
    val description: String = "",
    val nextDueAt: String = "",
    val productName: String = "",
    val batchNo: String = "",
    val dewormType: String = "BOTH",
    val dosage: String = "",
    val frequency: String = "",
    val days: String = "",
    val originalDetails: String = "{}",
    val originalType: String = "",
    val originalRecordDate: String = "",
    val originalNextDueAt: String = "",
    val syncToCalendar: Boolean = false,
    val calendarId: Long? = null,
    val originalAttachments: List<HealthAttachment> = emptyList(),
    val removedAttachmentIds: Set<String> = emptySet(),
    val pendingAttachmentUris: List<String> = emptyList(),
    val uploadedAttachmentIds: Map<String, String> = emptyMap(),
    val attachmentNotes: Map<String, String> = emptyMap(),
) {
    /**
     * Returns field key to message, and an empty map means the draft is valid; every check runs,
     * so all problems are reported together.
     */
    fun validate(): Map<String, String> {
        val errors = mutableMapOf<String, String>()
        if (petId.isBlank()) errors["pet"] = "请选择宠物"
        if (type !in healthTypes) errors["type"] = "请选择记录类型"
        // Length is measured after trimming, so padding spaces neither count toward 150 nor make a
        // blank title pass.
        if (title.trim().let { it.isBlank() || it.length > 150 }) errors["title"] = "标题为1～150个字符"
        if (hospital.length > 150) errors["hospital"] = "最多150个字符"
        if (description.length > 5000) errors["description"] = "最多5000个字符"
        // Kept count is stored attachments minus removed ids (3 stored, 1 removed gives 2), passed
        // with the pending count; a non-null result becomes the attachments error.
        healthAttachmentSelectionError(originalAttachments.size - removedAttachmentIds.size, pendingAttachmentUris.size)
            ?.let { errors["attachments"] = it }
        val recordDay = validateDate(recordDate)
        // A malformed date and a date after today in healthZone get the same message.
        if (recordDay == null || recordDay.isAfter(LocalDate.now(healthZone))) errors["recordDate"] = "请输入不晚于今天的有效日期"
        val nextDay = if (nextDueAt.isBlank()) null else validateDate(nextDueAt)
        // Next due date is optional; if the record date is invalid, only its format is checked.
        // The same day as the record date passes, the day before fails.
        if (nextDueAt.isNotBlank() && (nextDay == null || (recordDay != null && nextDay.isBefore(recordDay)))) {
            errors["nextDueAt"] = "提醒日期须有效且不早于记录日期"
        }
        // Days is only checked for MEDICATION and when filled; "0", "3651" and "abc" all fail.
        if (type == "MEDICATION" && days.isNotBlank()) {
            val value = days.toIntOrNull()
            if (value == null || value !in 1..3650) errors["days"] = "用药天数为1～3650的整数"
        }
        return errors
    }

    @Throws(JSONException::class)
    fun payload(): JSONObject {
        // Starts from the stored details so keys this form does not edit survive the update; a
        // changed type starts empty, so the old type's fields are not saved with the new type's.
        // Malformed JSON throws JSONException.
        val details = JSONObject(if (type == originalType) originalDetails else "{}")
        // Types without a branch keep the details object as it was loaded.
        when (type) {
            "VACCINE" -> {
                details.put("productName", productName.trim())
                details.put("batchNo", batchNo.trim())
            }
            "MEDICATION" -> {
                details.put("dosage", dosage.trim())
                details.put("frequency", frequency.trim())
                // Blank or non-numeric days are sent as JSON null instead of a number.
                details.put("durationDays", days.toIntOrNull() ?: JSONObject.NULL)
            }
            "DEWORMING" -> {
                details.put("productName", productName.trim())
                details.put("dewormType", dewormType)
            }
        }
        return JSONObject()
            .put("type", type)
            .put("title", title.trim())
            .put("recordDate", timestamp(recordDate, originalRecordDate))
            .put("hospital", hospital.trim())
            .put("description", description.trim())
            .put("details", details)
            .put("nextDueAt", if (nextDueAt.isBlank()) JSONObject.NULL else timestamp(nextDueAt, originalNextDueAt))
    }

    companion object {
        fun fromRecord(r: HealthRecord): HealthDraft {
            // Malformed stored details throw JSONException here.
            val details = JSONObject(r.details)
            return HealthDraft(
                id = r.id,
                petId = r.petId,
                type = r.type,
                title = r.title,
                recordDate = healthDate(r.recordDate),
                hospital = r.hospital,
                description = r.description,
                nextDueAt = healthDate(r.nextDueAt),
                productName = details.text("productName"),
                batchNo = details.text("batchNo"),
                dewormType = details.text("dewormType").ifBlank { "BOTH" },
                dosage = details.text("dosage"),
                frequency = details.text("frequency"),
                days = details.text("durationDays").ifBlank { details.text("days") },
                originalDetails = r.details,
                originalType = r.type,
                originalRecordDate = r.recordDate,
                originalNextDueAt = r.nextDueAt,
                originalAttachments = r.attachments,
                attachmentNotes = r.attachments.associate { it.id to (it.note ?: "") },
            )
        }

        /**
         * isNull is true for both a missing key and a JSON null, so both give ""; numbers come
         * back as text, 7 as "7".
         */
        private fun JSONObject.text(key: String) = if (isNull(key)) "" else optString(key)

        private fun validateDate(value: String): LocalDate? {
            // The pattern demands four-two-two digits, so a one-digit month fails before parsing,
            // and parse then rejects impossible days such as month 13.
            if (!value.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return null
            return runCatching { LocalDate.parse(value) }.getOrNull()
        }

        // Keeps the original timestamp when its day is unchanged; otherwise uses noon of the given day.
        private fun timestamp(date: String, original: String): String {
            if (original.isNotBlank() && healthDate(original) == date) return original
            // The offset is the one healthZone uses on that day at noon.
            return LocalDate.parse(date).atTime(12, 0).atZone(healthZone).toOffsetDateTime().toString()
        }
    }
}
