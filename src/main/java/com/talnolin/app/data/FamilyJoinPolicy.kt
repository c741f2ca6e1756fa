/*
 * Returns true only when each pet's id maps to APPROVE or REJECT; an empty list passes.
 */
package com.talnolin.app.data

fun completePetReviews(pets: List<JoinPet>, decisions: Map<String, String>): Boolean =
    pets.all { decisions[it.id] == "APPROVE" || decisions[it.id] == "REJECT" }
