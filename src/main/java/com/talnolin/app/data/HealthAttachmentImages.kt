/*
 * Turns a picked content URI into JPEG bytes that fit the upload limit. readPrepared checks the
 * MIME type and buffers the stream under a size cap. It reads the bounds to pick a sample size,
 * decodes, and applies EXIF orientation through applyExifOrientation. It then re-encodes, lowering
 * quality before shrinking the bitmap, using the limits and step helpers in
 * HealthAttachmentPolicy.kt.
 */
package com.talnolin.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale

object HealthAttachmentImages {
    private val supportedMimeTypes = setOf("image/jpeg", "image/png", "image/webp", "image/gif")

    @Throws(IOException::class)
    fun readPrepared(context: Context, uri: Uri): ByteArray {
        val mimeType = context.contentResolver.getType(uri)?.lowercase(Locale.ROOT)
        require(mimeType != null && mimeType in supportedMimeTypes) { "请选择有效的 JPG、PNG、WebP 或 GIF 图片" }
        val source = context.contentResolver.openInputStream(uri)?.use { input ->
            ByteArrayOutputStream().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The check runs before each write, so a source over
                    // HEALTH_ATTACHMENT_MAX_SOURCE_BYTES (10,485,760 bytes) fails as soon as the
                    // running total would pass it, not after the whole stream is buffered.
                    require(output.size() + read <= HEALTH_ATTACHMENT_MAX_SOURCE_BYTES) { "原图不能超过 10 MB，请选择较小的图片" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        } ?: throw IllegalArgumentException("无法读取所选图片，请重新选择")
        require(source.isNotEmpty()) { "图片内容为空，请重新选择" }

        // A bounds-only decode allocates no pixels and yields just outWidth and outHeight, which
        // stay non-positive when the bytes are not a decodable image.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "图片无法解码，请重新选择" }

        val sampleSize = healthAttachmentSampleSize(bounds.outWidth, bounds.outHeight)
        val decoded = BitmapFactory.decodeByteArray(
            source,
            0,
            source.size,
            BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            },
        ) ?: throw IllegalArgumentException("图片无法解码，请重新选择")

        var current = applyExifOrientation(source, decoded)
        // The oriented copy replaces the decoded bitmap, so the original is recycled here; when no
        // transform was needed both are the same object and must stay alive.
        if (current !== decoded) decoded.recycle()
        try {
            var quality = HEALTH_ATTACHMENT_INITIAL_QUALITY
            // Lower the JPEG quality first, then shrink the bitmap until the result fits the upload limit.
            while (true) {
                val encoded = ByteArrayOutputStream()
                check(current.compress(Bitmap.CompressFormat.JPEG, quality, encoded)) { "图片压缩失败，请重试" }
                val bytes = encoded.toByteArray()
                if (bytes.size <= HEALTH_ATTACHMENT_MAX_BYTES) {
                    return bytes
                }
                // Quality runs 88, 80, 72 down to 40; only after 40 still fails does the bitmap
                // shrink by 0.8 per side, and encoding restarts at 72.
                val nextQuality = healthAttachmentNextQuality(quality)
                if (nextQuality != null) {
                    quality = nextQuality
                    continue
                }
                val (width, height) = healthAttachmentScaledSize(current.width, current.height)
                    ?: throw IllegalArgumentException("图片过大，无法压缩到上传限制以内")
                val scaled = Bitmap.createScaledBitmap(current, width, height, true)
                if (scaled !== current) current.recycle()
                current = scaled
                quality = HEALTH_ATTACHMENT_RESCALED_QUALITY
            }
        } finally {
            // Every exit, a returned result or a thrown error, recycles the last bitmap held,
            // since toByteArray already copied the encoded bytes.
            current.recycle()
        }
    }

    internal fun applyExifOrientation(source: ByteArray, bitmap: Bitmap): Bitmap {
        val orientation = runCatching {
            ExifInterface(ByteArrayInputStream(source)).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val transform = avatarExifTransform(orientation)
        // EXIF read failures fall back to ORIENTATION_NORMAL; with no rotation and no mirror the
        // same instance is returned, which readPrepared checks by identity before recycling.
        if (transform.rotation == 0 && !transform.mirror) return bitmap
        val matrix = Matrix().apply {
            setRotate(transform.rotation.toFloat())
            if (transform.mirror) postScale(-1f, 1f)
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
