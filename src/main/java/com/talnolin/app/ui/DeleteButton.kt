/*
 * Text button for the last steps of a removal, which reads and writes a stage owned by the caller
 * so that its label and its click handler always agree.
 */
package com.talnolin.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun DeleteButton(
    deleteStage: MutableState<Int>,
    onDelete: (() -> Unit)?,
) {
    // Stage 1 advances to the final confirmation; any other stage resets and deletes.
    fun onDeleteClick() {
        if (deleteStage.value == 1) {
            deleteStage.value = 2
        } else {
            deleteStage.value = 0
            onDelete?.invoke()
        }
    }

    // The lambda is keyed on both inputs, so a new state object or callback replaces it instead of
    // a stale one being kept.
    val onClick = remember(deleteStage, onDelete) {
        { onDeleteClick() }
    }

    TextButton(
        onClick = onClick,
        content = { DeleteButtonLabel(deleteStage) },
    )
}
