/*
 * Reads nullable JSON strings and builds the notification preference payload, sending blank quiet
 * times as JSON null.
 */
package com.talnolin.app.data

import org.json.JSONObject

/**
 * A missing key, a JSON null or a blank value all come back as null.
 */
fun JSONObject.nullableString(key: String): String? =
    if (isNull(key)) null else optString(key).ifBlank { null }

fun notificationPrefsPayload(
    leadMinutes: Int,
    quietStart: String?,
    quietEnd: String?,
): JSONObject = JSONObject()
    .put("reminderLeadMinutes", leadMinutes)
    .put("quietStart", quietStart?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
    .put("quietEnd", quietEnd?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
