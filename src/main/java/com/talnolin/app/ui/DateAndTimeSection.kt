/*
 * Lays out the due date, due time and repeat-rule inputs for a reminder draft inside a column.
 * Each edit builds a new draft with copy and hands it to onChange instead of changing draft. The
 * shown values come from the draft passed in, so they change only when the caller supplies the new
 * draft. Every input is disabled while saving.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talnolin.app.data.ReminderDraft
import java.time.LocalTime

internal class DateAndTimeSection(
  private val draft: ReminderDraft,
  private val saving: Boolean,
  private val errors: Map<String, String>,
  private val onChange: (ReminderDraft) -> Unit,
  private val choosingDate: MutableState<Boolean>,
) {
  @Composable
  operator fun ColumnScope.invoke() {
    // The trailing button only sets choosingDate; typed text goes straight into date as a string.
    DraftField(
      "date",
      "到期日期 *",
      draft.date,
      errors,
      !saving,
      trailing = {
        ChooseDateIconButton(saving, choosingDate)()
      },
      tag = "reminder",
      onValue = { onChange(draft.copy(date = it)) },
    )
    // Passes 09:00 as the fallback time and reads its error from the "time" key.
    TimeWheelField(
      label = "到期时间 *",
      value = draft.time,
      fallback = LocalTime.of(9, 0),
      enabled = !saving,
      modifier = Modifier.fillMaxWidth().testTag("reminder-time"),
      error = errors["time"],
      onValueChange = { onChange(draft.copy(time = it)) },
    )
    // Date and time go along with the repeat settings. Any change returns frequency, interval and
    // weekdays together, so switching to "NONE" sets repeatUntil to "", while "WEEKLY" keeps the
    // current end date.
    RepeatRuleControls(
      repeatFreq = draft.repeatFreq,
      repeatInterval = draft.repeatInterval,
      repeatWeekdays = draft.repeatWeekdays,
      date = draft.date,
      time = draft.time,
      repeatUntil = draft.repeatUntil,
      enabled = !saving,
      tagPrefix = "reminder",
      onChange = { frequency, interval, weekdays ->
        // Turning repetition off clears the end date
        onChange(draft.copy(repeatFreq = frequency, repeatInterval = interval, repeatUntil = if (frequency == "NONE") "" else draft.repeatUntil, repeatWeekdays = weekdays))
      },
    )
    // The note appears only when repeatFreq is anything other than "NONE".
    if (draft.repeatFreq != "NONE") {
      Text("完成后从原到期时间生成下一期", color = Brand.muted, style = Type.small)
    }
  }
}
