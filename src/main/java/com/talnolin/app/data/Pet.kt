/*
 * Holds one pet's profile read from a JSON object, plus display text derived from its species and
 * gender codes and a reduced JSON form for pet cards. fromJson reads every field by key. The three
 * boolean flags use optBoolean, so an absent or non-boolean value becomes false.
 */
package com.talnolin.app.data

import org.json.JSONObject

data class Pet(
    val id: String,
    val name: String,
    val species: String,
    val gender: String,
    val breed: String,
    val birthday: String,
    val adoptionDate: String,
    val weight: Double?,
    val avatar: String,
    val color: String,
    val sterilized: Boolean,
    val microchipNo: String,
    val allergens: String,
    val description: String,
    val ageText: String,
    val isCreator: Boolean = false,
    val canReturnHome: Boolean = false
) {
    /**
     * Maps the species code to a Chinese label. Only the exact upper-case codes DOG and CAT match.
     * Any other code, including a lower-case one, gets the generic other-pet label.
     */
    val speciesText: String
        get() = when (species) {
            "DOG" -> "狗狗"
            "CAT" -> "猫咪"
            else -> "其他宠物"
        }

    /**
     * Works like speciesText. Only MALE and FEMALE are matched, and every other value shows the
     * unknown-gender label.
     */
    val genderText: String
        get() = when (gender) {
            "MALE" -> "公"
            "FEMALE" -> "母"
            else -> "性别未知"
        }

    /**
     * Emits just six fields for card views. Gender, weight, dates, health fields and the creator
     * and return-home flags are left out.
     */
    fun cardJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("species", species)
        .put("breed", breed)
        .put("ageText", ageText)
        .put("avatar", avatar)

    companion object {
        // isCreator and canReturnHome read false unless the JSON sets them to true. This matches
        // the constructor defaults.
        fun fromJson(j: JSONObject): Pet = Pet(
            id = j.text("id"),
            name = j.text("name"),
            species = j.text("species"),
            gender = j.text("gender"),
            breed = j.text("breed"),
            birthday = j.text("birthday"),
            adoptionDate = j.text("adoptionDate"),
            weight = j.number("weight"),
            avatar = j.text("avatar"),
            color = j.text("color"),
            sterilized = j.optBoolean("sterilized"),
            microchipNo = j.text("microchipNo"),
            allergens = j.text("allergens"),
            description = j.text("description"),
            ageText = j.text("ageText"),
            isCreator = j.optBoolean("isCreator"),
            canReturnHome = j.optBoolean("canReturnHome")
        )
    }
}
