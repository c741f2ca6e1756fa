/*
 * Renders a calendar icon button that sets the caller-owned choosingRepeatUntil state to true when
 * tapped. The button is disabled while saving, and this class only ever sets the flag to true and
 * never resets it.
 */
package com.talnolin.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChooseRepeatUntilIconButton(
  private val saving: Boolean,
  private val choosingRepeatUntil: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    IconButton(
      onClick = { choosingRepeatUntil.value = true },
      enabled = !saving,
      content = { Icon(Icons.Filled.CalendarToday, contentDescription = "选择结束日期") },
    )
  }
}
