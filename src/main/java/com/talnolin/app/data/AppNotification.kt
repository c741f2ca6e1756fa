/*
 * Holds one notification read from a JSON object, with its read state kept in readAt, where blank
 * means unread.
 */
package com.talnolin.app.data

import org.json.JSONObject

data class AppNotification(
    val id: String,
    val type: String,
    val title: String,
    val content: String,
    val relatedType: String,
    val relatedId: String,
    val relatedFamilyId: String,
    val readAt: String,
    val createdAt: String,
) {
    val unread: Boolean get() = readAt.isBlank()
    /**
     * Any non-blank readAt counts as read, so this placeholder clears unread without a server
     * timestamp.
     */
    fun markedRead() = copy(readAt = "read")
    /**
     * A JSON null readAt is mapped to empty explicitly, because optString would otherwise return
     * the text "null".
     */
    companion object { fun fromJson(value: JSONObject) = AppNotification(value.optString("id"), value.optString("type"), value.optString("title"), value.optString("content"), value.optString("relatedType"), value.optString("relatedId"), value.optString("relatedFamilyId"), if (value.isNull("readAt")) "" else value.optString("readAt"), value.optString("createdAt")) }
}
