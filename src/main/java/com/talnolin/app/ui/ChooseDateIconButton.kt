/*
 * Renders a calendar icon button that sets the caller-owned choosingDate state to true when
 * tapped. The button is disabled while saving, and this class only ever sets the flag to true and
 * never clears it.
 */
package com.talnolin.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChooseDateIconButton(
  private val saving: Boolean,
  private val choosingDate: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    IconButton(
      onClick = { choosingDate.value = true },
      enabled = !saving,
      content = { Icon(Icons.Filled.CalendarToday, contentDescription = "选择日期") },
    )
  }
}
