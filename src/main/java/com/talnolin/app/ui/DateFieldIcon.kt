/*
 * Draws a calendar icon for a date field, and builds its accessibility description from the
 * field's label.
 */
package com.talnolin.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun DateFieldIcon(label: String) {
    Icon(Icons.Outlined.CalendarMonth, contentDescription = "选择$label")
}
