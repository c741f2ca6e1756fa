package com.talnolin.app.data

import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

data class PetDraft(
    val id: String? = null,
    val name: String = "",
    val species: String = "CAT",
    val gender: String = "UNKNOWN",
    val breed: String = "",
    val birthday: String = "",
    val adoptionDate: String = "",
    val weight: String = "",
    val color: String = "",
    val sterilized: Boolean = false,
    val microchipNo: String = "",
    val avatar: String = "",
    val allergens: String = "",
    val description: String = "",
) {
    /**
     * Returns field name to message in insertion order, and an empty map means valid. The default
     * date uses a fixed zone, so the future-date check does not depend on the device zone.
     */
    fun validate(today: LocalDate = LocalDate.now(ZoneId.of("Asia/Shanghai"))): Map<String, String> =
        linkedMapOf<String, String>().apply {
            // Each entry pairs the value to measure with its maximum length. Only name is trimmed,
            // so other fields count surrounding spaces.
            val textLimits = mapOf(
                "name" to (name.trim() to 50),
                "breed" to (breed to 100),
                "color" to (color to 50),
                "microchipNo" to (microchipNo to 50),
                "allergens" to (allergens to 1000),
                "description" to (description to 2000),
            )
            // A name of only spaces gets this message only, because its trimmed length of 0 passes
            // the limit check.
            if (name.isBlank()) put("name", "请填写宠物名字")
            textLimits.forEach { (field, item) ->
                if (item.first.length > item.second) put(field, "最多${item.second}个字符")
            }
            if (species !in listOf("CAT", "DOG", "OTHER")) put("species", "请选择宠物种类")
            if (gender !in listOf("MALE", "FEMALE", "UNKNOWN")) put("gender", "请选择性别")
            // Blank dates are optional and skipped. The regex forces the yyyy-MM-dd shape, then
            // parse rejects impossible days such as 2023-02-30, and both failures give null. A
            // date equal to today passes.
            listOf("birthday" to birthday, "adoptionDate" to adoptionDate).forEach { (field, value) ->
                if (value.isBlank()) return@forEach
                val date = value.takeIf { it.matches(Regex("""\d{4}-\d{2}-\d{2}""")) }
                    ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                when {
                    date == null -> put(field, "请输入有效日期，如2023-05-01")
                    date.isAfter(today) -> put(field, "日期不能晚于今天")
                }
            }
            // The regex accepts only plain digits with at most two decimals, so "-1", "1e2" and
            // "1.234" fail. The range is inclusive: "0" and "100" are rejected, while "0.5"
            // passes.
            if (weight.isNotBlank()) {
                val weightValue = weight.toBigDecimalOrNull()
                val validWeight = weight.matches(Regex("""\d+(\.\d{1,2})?"""))
                if (!validWeight || weightValue == null || weightValue < BigDecimal("0.01") || weightValue > BigDecimal("99.99")) {
                    put("weight", "体重为0.01～99.99 kg，最多两位小数")
                }
            }
        }

    fun payload(): JSONObject = JSONObject()
        .put("name", name.trim())
        .put("species", species)
        .put("gender", gender)
        .put("breed", breed.trim())
        .put("birthday", birthday.ifBlank { JSONObject.NULL })
        .put("adoptionDate", adoptionDate.ifBlank { JSONObject.NULL })
        .put("weight", if (weight.isBlank()) JSONObject.NULL else weight.toDouble())
        .put("color", color.trim())
        .put("sterilized", sterilized)
        .put("microchipNo", microchipNo.trim())
        .put("avatar", avatar)
        .put("allergens", allergens.trim())
        .put("description", description.trim())

    /**
     * Keeps untrimmed text and weight as a string, so a restored draft shows exactly what was
     * entered.
     */
    fun draftJson(): JSONObject = JSONObject()
        .put("id", id ?: JSONObject.NULL)
        .put("name", name)
        .put("species", species)
        .put("gender", gender)
        .put("breed", breed)
        .put("birthday", birthday)
        .put("adoptionDate", adoptionDate)
        .put("weight", weight)
        .put("color", color)
        .put("sterilized", sterilized)
        .put("microchipNo", microchipNo)
        .put("avatar", avatar)
        .put("allergens", allergens)
        .put("description", description)

    companion object {
        // A missing weight becomes an empty string. Trailing zeros are dropped and the plain form
        // is used, so 5.50 gives "5.5" and 10 gives "10", not "1E+1".
        fun fromPet(pet: Pet): PetDraft = PetDraft(
            id = pet.id, name = pet.name, species = pet.species, gender = pet.gender,
            breed = pet.breed, birthday = pet.birthday, adoptionDate = pet.adoptionDate,
            weight = pet.weight?.toBigDecimal()?.stripTrailingZeros()?.toPlainString().orEmpty(),
            color = pet.color, sterilized = pet.sterilized, microchipNo = pet.microchipNo,
            avatar = pet.avatar, allergens = pet.allergens, description = pet.description,
        )

        // isNull is true for a missing or null id, so both give null. Missing keys fall back to
        // the constructor defaults.
        fun fromDraftJson(json: JSONObject): PetDraft = PetDraft(
            id = json.takeUnless { it.isNull("id") }?.optString("id"),
            name = json.optString("name"),
            species = json.optString("species", "CAT"),
            gender = json.optString("gender", "UNKNOWN"),
            breed = json.optString("breed"),
            birthday = json.optString("birthday"),
            adoptionDate = json.optString("adoptionDate"),
            weight = json.optString("weight"),
            color = json.optString("color"),
            sterilized = json.optBoolean("sterilized", false),
            microchipNo = json.optString("microchipNo"),
            avatar = json.optString("avatar"),
            allergens = json.optString("allergens"),
            description = json.optString("description"),
        )
    }
}
