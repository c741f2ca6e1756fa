/*
 * Shows a save button that writes the trimmed note draft to the attachment chosen by noteTarget,
 * then closes the note target.
 */
package com.talnolin.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class HealthFormNoteSaveButton(
    private val onSetOriginalAttachmentNote: (String, String) -> Unit,
    private val onSetAttachmentNote: (String, String) -> Unit,
    private val noteTarget: MutableState<Pair<Boolean, String>?>,
    private val noteDraft: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PetActionButton(onClick = {
                noteTarget.value?.let { (isOriginal, id) ->
                    if (!isOriginal) {
                        onSetAttachmentNote(id, noteDraft.value.trim())
                    } else {
                        onSetOriginalAttachmentNote(id, noteDraft.value.trim())
                    }
                }
                noteTarget.value = null
            }) { Text("保存") }
    }
}
