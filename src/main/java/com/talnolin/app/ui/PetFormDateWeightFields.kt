/*
 * Renders the pet form's date and weight inputs in a column. Each edit copies the draft with one
 * field replaced and passes it to onChange, so the caller holds the state, and saving disables all
 * three inputs.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType
import com.talnolin.app.data.PetDraft

@Composable
internal fun ColumnScope.PetFormDateWeightFields(
    draft: PetDraft,
    errors: Map<String, String>,
    saving: Boolean,
    onChange: (PetDraft) -> Unit,
) {
    DateField("birthday", "生日", draft.birthday, errors, !saving) {
        onChange(draft.copy(birthday = it))
    }
    DateField("adoptionDate", "到家日期", draft.adoptionDate, errors, !saving) {
        onChange(draft.copy(adoptionDate = it))
    }
    DraftField(
        "weight",
        "档案体重（kg）",
        draft.weight,
        errors,
        !saving,
        KeyboardType.Decimal,
    ) { onChange(draft.copy(weight = it)) }
    // A null id marks a draft that has not been saved yet, so this hint differs between creating
    // and editing.
    Text(
        text = if (draft.id == null) {
            "填写体重会同时生成一条初始称重记录。"
        } else {
            "修改档案体重不会新增称重记录。"
        },
        color = Brand.muted,
        style = Type.small,
    )
}
