/*
 * Renders the image-attachment part of a health form inside a Column: an upload count for pending
 * picks, one row per saved attachment not marked removed, one row per pending URI, any attachments
 * error, an add-image button and hint texts. Data comes in through the HealthDraft and errors map;
 * edits go out through callbacks and two MutableState holders. Note buttons set noteTarget to
 * (true, id) for saved attachments or (false, uri) for pending ones and prefill noteDraft, so the
 * caller can tell which list a note belongs to. All row actions and the picker are disabled while
 * saving.
 */
package com.talnolin.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.talnolin.app.data.HEALTH_ATTACHMENT_MAX_COUNT
import com.talnolin.app.data.HealthDraft

@Composable
internal fun ColumnScope.HealthFormAttachmentsSection(
    draft: HealthDraft,
    errors: Map<String, String>,
    saving: Boolean,
    canWrite: Boolean,
    attachmentPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    onRemoveAttachment: (String) -> Unit,
    noteTarget: MutableState<Pair<Boolean, String>?>,
    noteDraft: MutableState<String>,
    onRemovePendingAttachment: (String) -> Unit
) {
    if (draft.pendingAttachmentUris.isNotEmpty()) {
        // A pending URI counts as uploaded when it also appears in uploadedAttachmentIds; with 3
        // pending and 1 of them uploaded, the text reads 1 uploaded and 2 waiting.
        val uploaded = draft.pendingAttachmentUris.count { it in draft.uploadedAttachmentIds }
        Text(
            "已上传 $uploaded 张，待上传 ${draft.pendingAttachmentUris.size - uploaded} 张",
            color = Brand.muted,
            style = Type.small
        )
    }
    // Removal only hides a saved attachment through removedAttachmentIds, and this filtered list
    // also feeds the limit check below.
    val keptOriginals = draft.originalAttachments.filterNot { it.id in draft.removedAttachmentIds }
    keptOriginals.forEach { attachment ->
        Column(Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Only image attachments get a thumbnail; saved ones pass false here, while
                // pending URIs pass true.
                if (attachment.image) HealthFormAttachmentPreview(attachment.url, false)
                Column(Modifier.weight(1f)) {
                    // A blank note falls back to the attachment's name.
                    Text(
                        attachment.note.ifBlank { attachment.name },
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = Type.body
                    )
                    Text("已保存", color = Brand.muted, style = Type.small)
                }
                PetActionButton(onClick = {
                    noteTarget.value = Pair(true, attachment.id)
                    noteDraft.value = attachment.note
                }, enabled = !saving) { Text("备注") }
                PetActionButton(onClick = { onRemoveAttachment(attachment.id) }, enabled = !saving) { Text("移除") }
            }
        }
    }
    draft.pendingAttachmentUris.forEach { uri ->
        Column(Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                HealthFormAttachmentPreview(uri, true)
                Column(Modifier.weight(1f)) {
                    // Pending images are keyed by their URI string, and a missing note reads as
                    // empty.
                    val note = draft.attachmentNotes[uri].orEmpty()
                    // Without a note the URI's last path segment is shown, or a generic
                    // pending-image label if it has none.
                    Text(
                        note.ifBlank { Uri.parse(uri).lastPathSegment ?: "待上传图片" },
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = Type.body
                    )
                    // An uploaded image not yet saved with the record reads as uploaded awaiting
                    // linking; otherwise it reads as waiting to upload.
                    Text(
                        if (uri in draft.uploadedAttachmentIds) "已上传，待关联" else "待上传",
                        color = Brand.muted,
                        style = Type.small
                    )
                }
                PetActionButton(onClick = {
                    noteTarget.value = Pair(false, uri)
                    noteDraft.value = draft.attachmentNotes[uri].orEmpty()
                }, enabled = !saving) { Text("备注") }
                PetActionButton(onClick = { onRemovePendingAttachment(uri) }, enabled = !saving) { Text("移除") }
            }
        }
    }
    // Shows the errors map's attachments entry, if present, beneath both lists.
    errors["attachments"]?.let { Text(it, color = Brand.danger, style = Type.small) }
    // Counts kept saved plus pending images against the cap; if the cap were 6, four kept and two
    // pending would disable the button.
    val limitReached = keptOriginals.size + draft.pendingAttachmentUris.size >= HEALTH_ATTACHMENT_MAX_COUNT
    // Opens the system photo picker limited to images; the chosen URIs go to the callback the
    // caller registered with attachmentPicker. The button also stays disabled when canWrite is
    // false.
    OutlinedButton(
        onClick = {
            attachmentPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !saving && canWrite && !limitReached,
        shape = RoundedCornerShape(Radius.control)
    ) { Text("添加图片") }
    if (limitReached) {
        Text("已达到 6 张上限，移除后可继续添加。", color = Brand.muted, style = Type.small)
    }
    // This function only displays the stated size and retry rules; nothing here compresses or
    // uploads.
    Text(
        "图片会自动压缩为最长边 2048px、单张 1MB 以内；原图超过 10MB 将无法处理。上传失败可直接重试，已成功上传的图片不会重复上传。",
        color = Brand.muted,
        style = Type.small
    )
}
