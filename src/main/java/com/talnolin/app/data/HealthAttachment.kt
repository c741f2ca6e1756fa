package com.talnolin.app.data

import org.json.JSONObject

/** A file attached to a health record. */
data class HealthAttachment(
    val id: String,
    val name: String,
    val url: String,
    val image: Boolean,
    val note: String = "",
) {
    companion object {
        // The same shape comes in a record's attachments and as the data of an upload.
        fun fromJson(item: JSONObject) = HealthAttachment(
            id = item.optString("id"),
            name = item.optString("fileName"),
            url = item.optString("url"),
            image = item.optString("mimeType").startsWith("image/"),
            note = item.optString("note").takeUnless { item.isNull("note") }.orEmpty(),
        )
    }
}
