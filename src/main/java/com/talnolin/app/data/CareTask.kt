/*
 * Models one care task and builds it from a JSON object. Most fields are read from the object's
 * top level, while the assignee's id and nickname come from a nested assignee object.
 */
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
        fun fromJson(j: JSONObject): CareTask {
            // If the assignee object is absent, assigneeId and assigneeName both fall back to
            // empty strings through orEmpty.
            val assignee = j.optJSONObject("assignee")
            return CareTask(
                id = j.careText("id"),
                title = j.careText("title"),
                description = j.careText("description"),
                petId = j.careText("petId"),
                petName = j.careText("petName"),
                assigneeId = assignee?.careText("id").orEmpty(),
                assigneeName = assignee?.careText("nickname").orEmpty(),
                dueAt = j.careText("dueAt"),
                status = j.careText("status").ifBlank { "PENDING" },
                isOverdue = j.optBoolean("isOverdue")
            )
        }
    }
}
