package com.talnolin.app.ui

import org.json.JSONArray
import org.json.JSONObject

// Null when the key is missing, JSON null or not an array; never throws like getJSONArray.
fun JSONObject.safeArray(key: String): JSONArray? = optJSONArray(key)

// Null when the key is missing, JSON null or not an object; never throws like getJSONObject.
fun JSONObject.safeObject(key: String): JSONObject? = optJSONObject(key)

/**
 * Text for display: a missing key, JSON null (which optString would turn into "null") or a blank
 * value gives the fallback.
 */
fun JSONObject.displayText(key: String, fallback: String = ""): String =
    if (isNull(key)) fallback else optString(key).ifBlank { fallback }

// Same JVM signature as the extension above, hence its own JVM name.
@JvmName("displayTextOf")
fun displayText(json: JSONObject, key: String, fallback: String = ""): String = json.displayText(key, fallback)
