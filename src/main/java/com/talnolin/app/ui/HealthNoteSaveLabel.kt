/*
 * Label for a save action inside a row: 保存中… while noteSaving is true, otherwise 保存.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.HealthNoteSaveLabel(noteSaving: Boolean) {
    Text(if (noteSaving) "保存中…" else "保存")
}
