/*
 * Holds one feeding entry read from a JSON object and works out display text from its raw fields.
 * The companion's fromJson builds it, and each text property is recomputed on every read from the
 * stored values through the file-level helpers it calls.
 */
package com.talnolin.app.data

import org.json.JSONObject

/** 一条喂食记录。 */
data class FoodRecord(
    val id: String,
    val petId: String,
    val petName: String,
    val foodType: String,
    val name: String,
    val amount: Double?,
    val unit: String,
    val note: String,
    val fedAt: String,
    val creatorName: String,
    val createdAt: String,
) {
    val foodTypeText: String get() = foodTypes[foodType] ?: "其他"

    /**
     * The portion shows the amount followed by its unit label, or the unit code itself when it has
     * no label; for example, 2.0 becomes "2" after the ".0" is removed, while 2.5 stays "2.5".
     */
    val portionText: String
        get() = when {
            // A dash is shown when either the amount or the unit is missing, so a bare number or a
            // bare unit is never shown.
            amount == null || unit.isBlank() -> "—"
            else -> "${amount.toString().removeSuffix(".0")} ${foodUnits[unit] ?: unit}"
        }

    val dateKey: String get() = foodDate(fedAt)

    val timeText: String get() = foodTime(fedAt)

    companion object {
        fun fromJson(j: JSONObject): FoodRecord {
            // When there is no creator object, the creator name is left empty.
            val creator = j.optJSONObject("creator")
            return FoodRecord(
                id = j.text("id"),
                petId = j.text("petId"),
                petName = j.text("petName"),
                foodType = j.text("foodType"),
                name = j.text("name"),
                amount = j.amount("amount"),
                unit = j.text("unit"),
                note = j.text("note"),
                fedAt = j.text("fedAt"),
                creatorName = creator?.text("nickname") ?: "",
                createdAt = j.text("createdAt"),
            )
        }
    }
}
