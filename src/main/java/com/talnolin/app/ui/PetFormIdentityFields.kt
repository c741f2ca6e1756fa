package com.talnolin.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.talnolin.app.data.PetDraft

/**
 * Identity and notes inputs. The first argument of each field is its key in errors, so it must
 * match those keys exactly.
 */
private class PetFormIdentityFields(
    private val draft: PetDraft,
    private val errors: Map<String, String>,
    private val saving: Boolean,
    private val onChange: (PetDraft) -> Unit,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun ColumnScope.invoke() {
        DraftField(
            "microchipNo",
            "芯片号",
            draft.microchipNo,
            errors,
            !saving,
        ) { onChange(draft.copy(microchipNo = it)) }
        // Allergens and notes accept multiline text. The chip number stays single-line.
        DraftField(
            field = "allergens",
            label = "过敏原",
            value = draft.allergens,
            errors = errors,
            enabled = !saving,
            multiline = true,
            onChange = { onChange(draft.copy(allergens = it)) },
        )
        DraftField(
            field = "description",
            label = "备注",
            value = draft.description,
            errors = errors,
            enabled = !saving,
            multiline = true,
            onChange = { onChange(draft.copy(description = it)) },
        )
    }
}
