/*
 * Shows a name as plain Text, callable only from inside a Row's scope.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class TransferFamilyLabel(
    private val name: String,
) {
    @Composable
    fun RowScope.Content() {
        Text(name)
    }
}
