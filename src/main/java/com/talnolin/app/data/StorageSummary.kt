/*
 * Builds a storage usage summary, with overall count, byte total and a per-type breakdown, from a
 * JSON object using org.json's opt getters.
 */
package com.talnolin.app.data

import org.json.JSONArray
import org.json.JSONObject

data class StorageSummary(val totalCount: Int, val totalBytes: Long, val byType: List<StorageTypeCount>) {
    companion object {
        fun fromJson(j: JSONObject): StorageSummary {
            // A missing or non-array byType gives an empty breakdown; an element that isn't an
            // object makes getJSONObject throw.
            val byType = j.optJSONArray("byType") ?: JSONArray()
            return StorageSummary(
                totalCount = j.optInt("totalCount"), totalBytes = j.optLong("totalBytes"),
                byType = (0 until byType.length()).map { i -> val entry = byType.getJSONObject(i); StorageTypeCount(entry.optString("type"), entry.optInt("count"), entry.optLong("bytes")) })
        }
    }
}
