/*
 * Holds the editable food-log form as plain strings and turns it into a request body. validate()
 * checks each field and returns messages keyed by field name. payload() should only run after
 * validate() returns an empty map. withDate() and withTime() rebuild fedAt through the FoodModels
 * helpers, and fromRecord() refills the form from a stored record.
 */
package com.talnolin.app.data

import java.math.BigDecimal
import java.time.OffsetDateTime
import org.json.JSONObject

/**
 * Fields stay as strings so half-typed input can be held. The default fedAt is the current minute
 * in foodZone, as an ISO offset string.
 */
data class FoodDraft(
    val id: String? = null,
    val petId: String = "",
    val foodType: String = "MAIN",
    val name: String = "",
    val amount: String = "",
    val unit: String = "",
    val fedAt: String = OffsetDateTime.now(foodZone).withSecond(0).withNano(0).toString(),
    val note: String = "",
) {
    /**
     * An empty map means valid. Each check writes only its own key, and now is a parameter so the
     * time check can run against any instant.
     */
    fun validate(now: OffsetDateTime = OffsetDateTime.now(foodZone)): Map<String, String> {
        val errors = mutableMapOf<String, String>()
        if (petId.isBlank()) errors["petId"] = "请选择宠物"
        if (foodType !in foodTypes) errors["foodType"] = "请选择饮食类型"
        if (name.length > 120) errors["name"] = "食物名称不能超过120个字符"
        if (note.length > 500) errors["note"] = "备注不能超过500个字符"
        if (amount.isNotBlank()) {
            val value = amount.trim().toBigDecimalOrNull()
            // A negative scale, as in 1E+3, counts as 0. So "12.50" passes, while "12.345" fails
            // with scale 3.
            val valid = value != null && value.scale().coerceAtLeast(0) <= 2 &&
                value >= BigDecimal.ZERO && value <= BigDecimal("999999.99")
            if (!valid) errors["amount"] = "份量须为0～999999.99，最多两位小数"
        }
        if (unit.isNotBlank() && unit !in foodUnits) errors["unit"] = "请选择份量单位"
        val fedAtTime = runCatching { OffsetDateTime.parse(fedAt) }.getOrNull()
        if (fedAtTime == null) {
            errors["fedAt"] = "请输入有效的进食时间"
        } else if (fedAtTime.isAfter(now.plusSeconds(60))) {
            errors["fedAt"] = "不能记录未来时间"
        }
        return errors
    }

    /**
     * Blank fields become JSON null. An amount that is not a number makes BigDecimal throw. name
     * and note are trimmed, but unit is not.
     */
    fun payload(): JSONObject = JSONObject()
        .put("petId", petId)
        .put("foodType", foodType)
        .put("name", name.trim().takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        .put("amount", if (amount.isBlank()) JSONObject.NULL else BigDecimal(amount.trim()))
        .put("unit", unit.ifBlank { JSONObject.NULL })
        .put("fedAt", fedAt)
        .put("note", note.trim().takeIf { it.isNotBlank() } ?: JSONObject.NULL)

    /**
     * Keeps the current HH:mm and replaces only the date half.
     */
    fun withDate(value: String): FoodDraft = copy(fedAt = mergeLocalDateTime(value, foodTime(fedAt)))

    fun withTime(value: String): FoodDraft = copy(fedAt = mergeLocalDateTime(foodDate(fedAt), value))

    companion object {
        // For amount, 12.50 becomes "12.5" and 100.0 becomes "100", because toPlainString avoids
        // "1E+2". A null amount gives "".
        fun fromRecord(record: FoodRecord): FoodDraft = FoodDraft(
            id = record.id,
            petId = record.petId,
            foodType = record.foodType,
            name = record.name,
            amount = record.amount?.let { BigDecimal(it.toString()).stripTrailingZeros().toPlainString() }.orEmpty(),
            unit = record.unit,
            fedAt = record.fedAt,
            note = record.note,
        )
    }
}
