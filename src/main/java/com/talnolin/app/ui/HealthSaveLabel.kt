/*
 * Button label content that shows one fixed text while saving and another otherwise, inside a
 * RowScope.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class HealthSaveLabel(
    private val saving: Boolean,
) {
    @Composable
    fun RowScope.Content() {
                Text(
                    if (saving) "\u6b63\u5728\u4fdd\u5b58\u2026" else "\u4fdd\u5b58\u5065\u5eb7\u8bb0\u5f55",
                )
    }
}
