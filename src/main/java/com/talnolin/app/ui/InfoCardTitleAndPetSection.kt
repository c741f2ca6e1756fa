/*
 * Renders the title field, a pet picker and the reminder type chips for a draft. Each change is
 * copied into a new draft and passed to onChange, and every input is disabled while saving.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talnolin.app.data.Pet
import com.talnolin.app.data.ReminderDraft

internal class InfoCardTitleAndPetSection(
  private val draft: ReminderDraft,
  private val errors: Map<String, String>,
  private val saving: Boolean,
  private val onChange: (ReminderDraft) -> Unit,
  private val pets: List<Pet>,
) {
  @Composable
  operator fun ColumnScope.invoke() {
    DraftField("title", "提醒标题 *", draft.title, errors, !saving, onValue = { onChange(draft.copy(title = it)) }, tag = "reminder")
    // Whatever id the picker returns is stored unchanged in petId.
    GlobalPetPicker(pets, draft.petId, !saving, "全家庭（不关联宠物）", onSelect = { onChange(draft.copy(petId = it)) })
    Text("类型 *", color = Brand.muted, style = Type.small)
    // The chips receive the whole draft, onChange and saving, so they build their own copies.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.small)) { ReminderTypeChips(draft, onChange, saving) }
  }
}
