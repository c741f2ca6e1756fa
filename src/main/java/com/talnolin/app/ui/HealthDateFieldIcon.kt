package com.talnolin.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun HealthDateFieldIcon(label: String) {
    // The description names the field, e.g. label "日期" gives "选择日期".
    Icon(Icons.Outlined.CalendarMonth, "选择$label")
}
