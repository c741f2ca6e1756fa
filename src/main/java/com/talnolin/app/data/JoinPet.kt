/*
 * A pet's id, name and two decision strings; reason defaults empty.
 */
package com.talnolin.app.data

data class JoinPet(
    val id: String,
    val name: String,
    val decision: String,
    val sourceDecision: String,
    val reason: String = "",
)
