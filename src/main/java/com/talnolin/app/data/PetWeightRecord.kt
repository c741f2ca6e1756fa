/*
 * One weight entry, in the shape weights() and weight() return.
 */
package com.talnolin.app.data

data class PetWeightRecord(
    val id: String,
    val petId: String,
    val weight: Double,
    val recordedAt: String,
    val note: String,
)
