/*
 * Converts a JSON array of join-request rows into JoinRequest objects. It flattens the nested
 * applicant and family objects into id and name fields and turns each pet entry into a JoinPet.
 * Required keys use getters that throw JSONException, so one malformed row aborts the whole parse.
 */
package com.talnolin.app.data

import org.json.JSONArray

fun parseJoinRequests(rows: JSONArray): List<JoinRequest> = buildList {
    for (i in 0 until rows.length()) {
        val request = rows.getJSONObject(i)
        val applicant = request.getJSONObject("applicant")
        val sourceFamily = request.getJSONObject("sourceFamily")
        val targetFamily = request.getJSONObject("targetFamily")
        val pets = request.getJSONArray("pets")
        // A missing requiresSourceApproval reads as false. An absent or JSON-null memberReason
        // becomes an empty string, because isNull is true in both cases.
        add(
            JoinRequest(
                id = request.getString("id"),
                status = request.getString("status"),
                applicantId = applicant.getString("publicId"),
                applicantName = applicant.getString("nickname"),
                sourceId = sourceFamily.getString("publicId"),
                sourceName = sourceFamily.getString("name"),
                targetId = targetFamily.getString("publicId"),
                targetName = targetFamily.getString("name"),
                expiresAt = request.getString("expiresAt"),
                requiresSourceApproval = request.optBoolean("requiresSourceApproval"),
                pets = buildList {
                    // A missing sourceDecision defaults to PENDING, and an absent or null reason
                    // becomes empty.
                    for (j in 0 until pets.length()) {
                        val pet = pets.getJSONObject(j)
                        add(
                            JoinPet(
                                id = pet.getString("id"),
                                name = pet.getString("name"),
                                decision = pet.getString("decision"),
                                sourceDecision = pet.optString("sourceDecision", "PENDING"),
                                reason = pet.takeUnless { it.isNull("reason") }?.optString("reason").orEmpty()
                            )
                        )
                    }
                },
                memberReason = request.takeUnless { it.isNull("memberReason") }?.optString("memberReason").orEmpty()
            )
        )
    }
}
