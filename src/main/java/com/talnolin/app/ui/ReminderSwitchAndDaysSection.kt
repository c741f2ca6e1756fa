/*
 * Renders the in-app notification switch and the reminder-days field for a draft, passing each
 * edit to onChange as a copied draft. Both are disabled while saving, and floatingSave only
 * reaches the switch row.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType
import com.talnolin.app.data.ReminderDraft

internal class ReminderSwitchAndDaysSection(
  private val draft: ReminderDraft,
  private val saving: Boolean,
  private val floatingSave: Boolean,
  private val onChange: (ReminderDraft) -> Unit,
  private val errors: Map<String, String>,
) {
  @Composable
  operator fun ColumnScope.invoke() {
    FormSwitchRow("开启站内通知", draft.notifyEnabled, !saving, floatingSave) { onChange(draft.copy(notifyEnabled = it)) }
    // The draft keeps the raw string, and nothing here enforces the 0–30 range shown in the label.
    // The field reads the errors map under "reminderDays".
    DraftField(
      "reminderDays",
      "提前天数（0～30）",
      draft.reminderDays,
      errors,
      !saving,
      keyboardType = KeyboardType.Number,
      tag = "reminder",
      onValue = { onChange(draft.copy(reminderDays = it)) },
    )
    Text("0表示到期当天。通知保存于站内，当前客户端暂无系统推送；关闭通知仍保留列表中的提醒。", color = Brand.muted, style = Type.small)
  }
}
