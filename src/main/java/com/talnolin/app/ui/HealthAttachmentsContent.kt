/*
 * Renders a tile per record attachment, enabled only while neither save runs; tile callbacks write
 * the shared preview and note-editing state.
 */
package com.talnolin.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talnolin.app.data.HealthRecord

@Composable
internal fun HealthAttachmentsContent(
    record: HealthRecord,
    canWrite: Boolean,
    saving: Boolean,
    noteSaving: Boolean,
    previewTarget: MutableState<String?>,
    noteTarget: MutableState<Pair<String, String>?>,
    noteDraft: MutableState<String>
) {
    record.attachments.forEach { attachment ->
        HealthAttachmentTile(
            attachment.url,
            attachment.note,
            attachment.image,
            canWrite,
            !saving && !noteSaving,
            { previewTarget.value = attachment.url },
            {
                // Stores the attachment id with its current note and seeds the draft from that
                // note, so editing starts from the saved text.
                noteTarget.value = attachment.id to attachment.note
                noteDraft.value = attachment.note
            }
        )
    }
}
