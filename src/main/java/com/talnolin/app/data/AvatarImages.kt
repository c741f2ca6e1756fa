package com.talnolin.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Avatar pictures: decodes a picked photo upright for the crop screen, keeps the cropped square
 * as a JPEG in the app cache until it is uploaded, and reads it back as upload bytes.
 */
object AvatarImages {
    // An avatar is shown small, so sources are decoded to at most this many pixels a side.
    private const val MAX_SIDE = 1_024

    @Throws(IOException::class)
    fun readPrepared(context: Context, uri: Uri): ByteArray {
        val bitmap = decodeSource(context, uri) ?: throw IOException("无法读取所选图片，请重新选择")
        try {
            return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        } finally {
            bitmap.recycle()
        }
    }

    // Null when the source cannot be read or is not an image.
    fun decodeSource(context: Context, uri: Uri): Bitmap? = runCatching {
        val source = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val options = BitmapFactory.Options().apply { inSampleSize = healthAttachmentSampleSize(bounds.outWidth, bounds.outHeight, MAX_SIDE) }
        val decoded = BitmapFactory.decodeByteArray(source, 0, source.size, options) ?: return null
        HealthAttachmentImages.applyExifOrientation(source, decoded).also { if (it !== decoded) decoded.recycle() }
    }.getOrNull()

    internal fun cropToCache(context: Context, bitmap: Bitmap, crop: AvatarCropBounds): Uri {
        val square = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.size, crop.size)
        val file = File(context.cacheDir, "avatar-${UUID.randomUUID()}.jpg")
        try {
            file.outputStream().use { check(square.compress(Bitmap.CompressFormat.JPEG, 90, it)) }
        } finally {
            if (square !== bitmap) square.recycle()
        }
        return Uri.fromFile(file)
    }

    // Deletes a crop written by cropToCache; any other uri is left alone.
    fun discard(context: Context, uri: Uri?) {
        val file = uri?.takeIf { it.scheme == "file" }?.path?.let(::File) ?: return
        if (file.parentFile == context.cacheDir) file.delete()
    }
}
