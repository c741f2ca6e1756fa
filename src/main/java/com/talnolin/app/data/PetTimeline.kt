/*
 * Parses a timeline response into pet, summary and events. The pet and summary objects are
 * required, a missing events array gives an empty list, and an event that is not an object throws
 * JSONException.
 */
package com.talnolin.app.data

import org.json.JSONObject

data class PetTimeline(
    val pet: Pet,
    val summary: TimelineSummary,
    val events: List<TimelineEvent>,
) {
    companion object {
        fun fromJson(j: JSONObject): PetTimeline {
            val eventArray = j.optJSONArray("events")
            val events = eventArray?.let { array ->
                (0 until array.length()).map { TimelineEvent.fromJson(array.getJSONObject(it)) }
            } ?: emptyList()
            return PetTimeline(
                pet = Pet.fromJson(j.getJSONObject("pet")),
                summary = TimelineSummary.fromJson(j.getJSONObject("summary")),
                events = events,
            )
        }
    }
}
