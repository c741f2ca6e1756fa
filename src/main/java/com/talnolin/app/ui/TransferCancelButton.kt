package com.talnolin.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class TransferCancelButton(
    private val transferStage: MutableState<Int>,
    private val selectedFamily: MutableState<Pair<String, String>?>,
    private val transferPhone: MutableState<String>,
    private val previewedPhone: MutableState<String>,
) {
    @Composable
    fun Content() {
        // Keyed on all four states, so the same click lambda is reused across recompositions and
        // is rebuilt only if a state object is swapped.
        TextButton(onClick = remember(transferStage, selectedFamily, transferPhone, previewedPhone) {
            {
                // Cancel returns to stage 0 and clears the chosen family and both phones, so
                // nothing carries into the next transfer.
                transferStage.value = 0
                selectedFamily.value = null
                transferPhone.value = ""
                previewedPhone.value = ""
            }
        }) {
            Text("取消")
        }
    }
}
