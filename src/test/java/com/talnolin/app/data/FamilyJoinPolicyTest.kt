/*
 * Checks completePetReviews: it is true for an empty pet list, and otherwise only when each pet
 * has an APPROVE or REJECT decision.
 */
package com.talnolin.app.data

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FamilyJoinPolicyTest {
    @Test
    fun reviewIsCompleteOnlyWhenEveryPetIsDecided() {
        val pets = listOf(JoinPet("p1", "Mimi", "", ""), JoinPet("p2", "Wang", "", ""))
        assertTrue(completePetReviews(emptyList(), emptyMap()))
        assertTrue(completePetReviews(pets, mapOf("p1" to "APPROVE", "p2" to "REJECT")))
        assertFalse(completePetReviews(pets, mapOf("p1" to "APPROVE")))
        assertFalse(completePetReviews(pets, mapOf("p1" to "APPROVE", "p2" to "MAYBE")))
    }
}
