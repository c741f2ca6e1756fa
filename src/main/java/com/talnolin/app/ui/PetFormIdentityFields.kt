/*
 * Renders the pet form's microchip, allergen and note inputs in a column, each disabled while
 * saving. Every edit copies the draft with only that field changed and sends it to onChange,
 * leaving the state with the caller.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.talnolin.app.data.PetDraft

@Composable
internal fun ColumnScope.PetFormIdentityFields(
    draft: PetDraft,
    errors: Map<String, String>,
    saving: Boolean,
    onChange: (PetDraft) -> Unit,
) {
    DraftField(
        "microchipNo",
        "芯片号",
        draft.microchipNo,
        errors,
        !saving,
    ) { onChange(draft.copy(microchipNo = it)) }
    // Allergens and notes take multiline input, while the microchip number stays a single-line
    // field.
    DraftField(
        key = "allergens",
        label = "过敏原",
        value = draft.allergens,
        errors = errors,
        enabled = !saving,
        multiline = true,
        onValue = { onChange(draft.copy(allergens = it)) },
    )
    DraftField(
        key = "description",
        label = "备注",
        value = draft.description,
        errors = errors,
        enabled = !saving,
        multiline = true,
        onValue = { onChange(draft.copy(description = it)) },
    )
}
