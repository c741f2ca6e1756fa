/*
 * Attachment limits and the pure helpers that apply them: accepting picks, the sample, quality and
 * scale steps used when preparing images, the ids to save, and a resumable upload loop.
 */
package com.talnolin.app.data

const val HEALTH_ATTACHMENT_MAX_COUNT = 6
const val HEALTH_ATTACHMENT_MAX_SIDE = 2_048
const val HEALTH_ATTACHMENT_INITIAL_QUALITY = 88
const val HEALTH_ATTACHMENT_MIN_QUALITY = 40
const val HEALTH_ATTACHMENT_QUALITY_STEP = 8
const val HEALTH_ATTACHMENT_RESCALED_QUALITY = 72
const val HEALTH_ATTACHMENT_SCALE_FACTOR = 0.8f
const val HEALTH_ATTACHMENT_MAX_BYTES = 300 * 1_024
const val HEALTH_ATTACHMENT_MAX_SOURCE_BYTES = 10 * 1_024 * 1_024

fun healthAttachmentSelectionError(existingCount: Int, selectedCount: Int): String? =
    "最多添加${HEALTH_ATTACHMENT_MAX_COUNT}张图片".takeIf {
        existingCount + selectedCount > HEALTH_ATTACHMENT_MAX_COUNT
    }

fun healthAttachmentSampleSize(width: Int, height: Int, maxSide: Int = HEALTH_ATTACHMENT_MAX_SIDE): Int {
    require(width > 0 && height > 0) { "图片尺寸无效" }
    require(maxSide > 0) { "采样上限无效" }
    var sampleSize = 1
    // Doubles until both sides fit: 5000×3000 with maxSide 2048 tries 1, then 2 (2500 still too
    // wide), then stops at 4 (1250×750).
    while (width / sampleSize > maxSide || height / sampleSize > maxSide) sampleSize *= 2
    return sampleSize
}

/**
 * Returns null once quality is at or below 40, so stepping from 88 ends at 40.
 */
fun healthAttachmentNextQuality(quality: Int): Int? =
    (quality - HEALTH_ATTACHMENT_QUALITY_STEP).takeIf { quality > HEALTH_ATTACHMENT_MIN_QUALITY }

/**
 * 2048×1536 becomes 1638×1228; null when either side is 1 or less, which ends the shrinking in
 * readPrepared.
 */
fun healthAttachmentScaledSize(width: Int, height: Int): Pair<Int, Int>? =
    if (width > 1 && height > 1) {
        (width * HEALTH_ATTACHMENT_SCALE_FACTOR).toInt().coerceAtLeast(1) to
            (height * HEALTH_ATTACHMENT_SCALE_FACTOR).toInt().coerceAtLeast(1)
    } else {
        null
    }

fun healthAttachmentAcceptedUris(
    existingPending: List<String>,
    incoming: List<String>,
    existingCount: Int,
): List<String> {
    // With 4 already counted, pending [a] and incoming [a, b, c] yield [a, b]: pending entries
    // come first and duplicates keep their first position.
    val available = (HEALTH_ATTACHMENT_MAX_COUNT - existingCount).coerceAtLeast(0)
    return (existingPending + incoming).distinct().take(available)
}

/**
 * Null for an existing record with no removals and no uploads; otherwise original [x, y] with x
 * removed and upload [z] gives [y, z].
 */
fun healthAttachmentIdsForSave(
    isNew: Boolean,
    originalIds: List<String>,
    removedIds: Set<String>,
    uploadedIds: List<String>,
): List<String>? =
    if (isNew || removedIds.isNotEmpty() || uploadedIds.isNotEmpty()) {
        (originalIds.filterNot(removedIds::contains) + uploadedIds).distinct()
    } else {
        null
    }

fun pendingHealthAttachmentUris(uris: List<String>, uploaded: Map<String, String>): List<String> =
    uris.filterNot(uploaded::containsKey)

/**
 * Each completed upload reaches checkpoint at once, so if a later upload throws, passing the last
 * checkpointed map back as uploaded skips the finished URIs.
 */
suspend fun uploadPendingHealthAttachments(
    uris: List<String>,
    uploaded: Map<String, String>,
    upload: suspend (String) -> String,
    checkpoint: (Map<String, String>) -> Unit,
): Map<String, String> {
    var current = uploaded
    for (uri in pendingHealthAttachmentUris(uris.distinct(), uploaded)) {
        val id = upload(uri)
        current = current + (uri to id)
        checkpoint(current)
    }
    return current
}
