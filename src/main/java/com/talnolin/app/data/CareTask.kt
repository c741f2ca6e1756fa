package com.talnolin.app.data

import org.json.JSONObject

data class CareTask(
    val id: String,
    val title: String,
    val description: String,
    val petId: String,
    val petName: String,
    val assigneeId: String,
    val assigneeName: String,
    val dueAt: String,
    val status: String,
    val isOverdue: Boolean
) {
    companion object {
        /**
         * A missing assignee object leaves assigneeId and assigneeName empty. A blank status
         * becomes PENDING, and an absent isOverdue reads as false.
         */
        fun fromJson(j: JSONObject): CareTask {
            val assignee = j.optJSONObject("assignee")
            return CareTask(
                id = j.text("id"),
                title = j.text("title"),
                description = j.text("description"),
                petId = j.text("petId"),
                petName = j.text("petName"),
                assigneeId = assignee?.text("id").orEmpty(),
                assigneeName = assignee?.text("nickname").orEmpty(),
                dueAt = j.text("dueAt"),
                status = j.text("status").ifBlank { "PENDING" },
                isOverdue = j.optBoolean("isOverdue")
            )
        }
    }
}
