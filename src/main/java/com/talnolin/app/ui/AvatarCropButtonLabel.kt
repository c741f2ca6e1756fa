/*
 * Draws a row label whose text depends on a shared processing flag.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.AvatarCropButtonLabel(
    processing: MutableState<Boolean>,
) {
    // Reading value here recomposes the label on each change.
    Text(if (processing.value) "处理中…" else "使用此头像")
}
