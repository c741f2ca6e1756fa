/*
 * Shows type-specific inputs for a health draft, chosen by comparing draft.type to fixed strings.
 * Every type except MEDICATION gets productName, VACCINE adds batchNo, DEWORMING gets a chip row
 * for dewormType, and MEDICATION gets dosage, frequency and days. Each input reports an edit by
 * copying draft with one field replaced and passing it to onChange. Nothing is stored here, so the
 * parent must feed the updated draft back. All inputs are disabled while saving, and each field
 * receives the errors map along with its own key.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardType

import com.talnolin.app.data.HealthDraft

class HealthTypeFields(
    private val draft: HealthDraft,
    private val errors: Map<String, String>,
    private val saving: Boolean,
    private val onChange: (HealthDraft) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // Any type other than MEDICATION, including an unrecognised one, shows the product name
        // field.
        if (draft.type != "MEDICATION") {
            DraftField(
                "productName",
                "\u4ea7\u54c1\u540d\u79f0",
                draft.productName,
                errors,
                !saving,
                tag = "health",
                onValue = { onChange(draft.copy(productName = it)) },
            )
        }
        if (draft.type == "VACCINE") {
            DraftField(
                "batchNo",
                "\u6279\u53f7",
                draft.batchNo,
                errors,
                !saving,
                tag = "health",
                onValue = { onChange(draft.copy(batchNo = it)) },
            )
        }
        if (draft.type == "DEWORMING") {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(Space.small),
            ) {
                // Each pair is a stored value and its label. A chip is selected when its value
                // equals dewormType, so a dewormType matching none of them leaves no chip
                // selected. Clicking the current chip still sends a new copy.
                listOf("BOTH" to "\u4f53\u5185\u5916", "INTERNAL" to "\u4f53\u5185", "EXTERNAL" to "\u4f53\u5916").forEach { (value, label) ->
                    FilterChip(
                        selected = draft.dewormType == value,
                        onClick = { onChange(draft.copy(dewormType = value)) },
                        enabled = !saving,
                        label = { Text(label) },
                    )
                }
            }
        }
        if (draft.type == "MEDICATION") {
            DraftField(
                "dosage",
                "\u7528\u91cf",
                draft.dosage,
                errors,
                !saving,
                tag = "health",
                onValue = { onChange(draft.copy(dosage = it)) },
            )
            DraftField(
                "frequency",
                "\u9891\u7387",
                draft.frequency,
                errors,
                !saving,
                tag = "health",
                onValue = { onChange(draft.copy(frequency = it)) },
            )
            // days stays a string. KeyboardType.Number only changes the soft keyboard, and no
            // parsing or range check happens here.
            DraftField(
                "days",
                "\u7528\u836f\u5929\u6570",
                draft.days,
                errors,
                !saving,
                keyboardType = KeyboardType.Number,
                tag = "health",
                onValue = { onChange(draft.copy(days = it)) },
            )
        }
    }
}
