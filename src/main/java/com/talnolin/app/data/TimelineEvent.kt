/*
 * Maps one timeline JSON object to a TimelineEvent, with header fields taken from the top level
 * and detail fields plus photos taken from its nested data object.
 */
package com.talnolin.app.data

import org.json.JSONObject

data class TimelineEvent(val id: String, val kind: String, val occurredAt: String, val title: String, val subtitle: String, val type: String, val description: String, val hospital: String, val weight: Double?, val note: String, val photos: List<TimelinePhoto>) {
    companion object { fun fromJson(j: JSONObject): TimelineEvent {
        // A missing data object is replaced by an empty one, so detail reads still run, and a
        // missing photos array gives an empty list.
        val d = j.optJSONObject("data") ?: JSONObject()
        val arr = d.optJSONArray("photos")
        val photos = if (arr == null) emptyList() else (0 until arr.length()).map { i -> TimelinePhoto.fromJson(arr.getJSONObject(i)) }
        return TimelineEvent(j.text("id"), j.text("kind"), j.text("occurredAt"), j.text("title"), j.text("subtitle"), d.text("type"), d.text("description"), d.text("hospital"), d.number("weight"), d.text("note"), photos)
    } }
}
