/*
 * Maps one photo JSON object's id, url, fileName and note into a TimelinePhoto.
 */
package com.talnolin.app.data

import org.json.JSONObject

data class TimelinePhoto(val id: String, val url: String, val fileName: String, val note: String) {
    companion object { fun fromJson(j: JSONObject) = TimelinePhoto(j.text("id"), j.text("url"), j.text("fileName"), j.text("note")) }
}
