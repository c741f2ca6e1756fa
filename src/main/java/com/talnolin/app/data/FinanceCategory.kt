/*
 * Holds one finance category, built from a JSON object; isSystem is false when the key is absent,
 * and the other fields come from the text helper.
 */
package com.talnolin.app.data

import org.json.JSONObject

data class FinanceCategory(
    val id: String,
    val name: String,
    val icon: String,
    val type: String,
    val isSystem: Boolean = false,
) {
    companion object {
        fun fromJson(j: JSONObject): FinanceCategory = FinanceCategory(
            id = j.text("id"),
            name = j.text("name"),
            icon = j.text("icon"),
            type = j.text("type"),
            isSystem = j.optBoolean("isSystem"),
        )
    }
}
