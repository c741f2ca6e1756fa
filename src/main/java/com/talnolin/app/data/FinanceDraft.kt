/*
 * Holds a finance entry as editable strings. fromRecord loads a FinanceRecord, keeping its full
 * timestamp in originalDate. validate returns error messages keyed by field, and payload builds
 * the JSON request body. Call payload only after validate returns an empty map, because payload
 * parses amount and date without guarding them.
 */
package com.talnolin.app.data

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import org.json.JSONObject

data class FinanceDraft(
    val id: String? = null,
    val type: String = "EXPENSE",
    val categoryId: String = "",
    val amount: String = "",
    val transactionDate: String = LocalDate.now(financeZone).toString(),
    val petId: String = "",
    val description: String = "",
    val originalDate: String = ""
) {
    fun validate(categories: List<FinanceCategory>): Map<String, String> {
        val errors = mutableMapOf<String, String>()
        if (type !in listOf("EXPENSE", "INCOME")) errors["type"] = "请选择收支类型"
        if (categories.none { it.id == categoryId && it.type == type }) errors["category"] = "请选择对应的收支分类"
        val value = runCatching { BigDecimal(amount.trim()) }.getOrNull()
        // Negative scales are clamped to 0, so "1E+3" passes. "12.345" has scale 3 and is
        // rejected, as is anything zero, negative or above the cap.
        if (value == null || value <= BigDecimal.ZERO || value.scale().coerceAtLeast(0) > 2 || value > BigDecimal("99999999.99")) {
            errors["amount"] = "金额须大于0，最多两位小数"
        }
        val date = runCatching { LocalDate.parse(transactionDate) }.getOrNull()
        // "Today" is taken in financeZone, so a date that is already current in Shanghai but still
        // future elsewhere is accepted.
        if (date == null || date.isAfter(LocalDate.now(financeZone)) || date.year !in 1970..2100) {
            errors["transactionDate"] = "请输入有效日期"
        }
        if (description.length > 200) errors["description"] = "备注最多200个字符"
        return errors
    }

    fun payload(): JSONObject {
        // If the day is unchanged, the loaded timestamp is sent as is, so editing other fields
        // keeps its time. Otherwise the day becomes noon in financeZone, at offset +08:00.
        val preservedInstant = originalDate
            .takeIf { it.isNotBlank() && financeDate(it) == transactionDate }
            ?: LocalDate.parse(transactionDate).atTime(12, 0).atZone(financeZone).toOffsetDateTime().toString()
        return JSONObject()
            .put("type", type)
            .put("categoryId", categoryId)
            .put("amount", BigDecimal(amount.trim()).setScale(2, RoundingMode.UNNECESSARY).toPlainString())
            .put("transactionDate", preservedInstant)
            .put("petId", petId.ifBlank { JSONObject.NULL })
            .put("description", description.trim().ifBlank { JSONObject.NULL })
    }

    companion object {
        /**
         * Rounds the stored amount half-up to two decimals, so the form text always passes
         * validate's scale check.
         */
        fun fromRecord(r: FinanceRecord) = FinanceDraft(
            id = r.id,
            type = r.type,
            categoryId = r.category.id,
            amount = r.amount.setScale(2, RoundingMode.HALF_UP).toPlainString(),
            transactionDate = financeDate(r.transactionDate),
            petId = r.petId,
            description = r.description,
            originalDate = r.transactionDate
        )
    }
}
