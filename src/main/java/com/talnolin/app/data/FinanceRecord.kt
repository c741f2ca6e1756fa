/*
 * Maps one JSON object to a finance record, reading each field through the shared text and decimal
 * helpers. A missing "category" object is replaced with an empty JSONObject, so
 * FinanceCategory.fromJson always gets a non-null argument.
 */
package com.talnolin.app.data

import java.math.BigDecimal
import org.json.JSONObject

data class FinanceRecord(
  val id: String,
  val type: String,
  val amount: BigDecimal,
  val description: String,
  val transactionDate: String,
  val petId: String,
  val petName: String,
  val category: FinanceCategory
) {
  companion object {
    fun fromJson(j: JSONObject): FinanceRecord =
      FinanceRecord(
        id = text(j, "id"),
        type = text(j, "type"),
        amount = decimal(j, "amount"),
        description = text(j, "description"),
        transactionDate = text(j, "transactionDate"),
        petId = text(j, "petId"),
        petName = text(j, "petName"),
        category = FinanceCategory.fromJson(j.optJSONObject("category") ?: JSONObject())
      )
  }
}
