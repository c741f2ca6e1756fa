package com.talnolin.app

import android.net.Uri
import com.talnolin.app.data.HealthDraft

/**
 * Uploads one local picker image, reporting progress based on how many pending
 * images already have uploaded IDs, and returns the new attachment ID.
 */
suspend fun HealthModel.uploadAttachment(localUri: String, current: HealthDraft): String {
    // Already-uploaded pending images set the position: with 2 of 5 uploaded, the label reads 3/5.
    val attachmentIndex = current.pendingAttachmentUris.count { current.uploadedAttachmentIds.containsKey(it) }
    saveProgress = "正在上传图片 ${attachmentIndex + 1}/${current.pendingAttachmentUris.size}…"
    return api.uploadHealthAttachment(
        Uri.parse(localUri),
        current.attachmentNotes[localUri].orEmpty(),
        current.petId
    ).id
}
