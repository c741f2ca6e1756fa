/*
 * Turns crop UI state into a pixel square inside the image, and maps EXIF orientation codes to a
 * rotation plus mirror flag.
 */
package com.talnolin.app.data

import android.media.ExifInterface
import kotlin.math.roundToInt

/**
 * Maps the on-screen square crop frame back to original-image pixels.
 */
internal fun avatarCropBounds(width: Int, height: Int, zoom: Float, centerX: Float, centerY: Float): AvatarCropBounds {
    require(width > 0 && height > 0)
    // A non-finite zoom falls back to 1, and other values are clamped to 1–4.
    val safeZoom = zoom.takeIf { it.isFinite() }?.coerceIn(1f, 4f) ?: 1f
    val shortSide = minOf(width, height)
    // Example: a 1000x800 image at zoom 2 gives size 400.
    val size = (shortSide / safeZoom).roundToInt().coerceIn(1, shortSide)
    fun start(fraction: Float, axis: Int): Int {
        val safe = fraction.takeIf { it.isFinite() } ?: 0.5f
        // Centers the square on the fraction, clamped to stay inside. For example, centerX 0.9 on
        // width 1000 with size 400 gives 700, which clamps to 600.
        return (safe * axis - size / 2f).roundToInt().coerceIn(0, axis - size)
    }
    return AvatarCropBounds(start(centerX, width), start(centerY, height), size)
}

/**
 * Unknown or normal orientations yield no rotation and no flip.
 */
internal fun avatarExifTransform(orientation: Int): ExifTransform = when (orientation) {
    ExifInterface.ORIENTATION_ROTATE_90 -> ExifTransform(90, false)
    ExifInterface.ORIENTATION_ROTATE_180 -> ExifTransform(180, false)
    ExifInterface.ORIENTATION_ROTATE_270 -> ExifTransform(270, false)
    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> ExifTransform(0, true)
    ExifInterface.ORIENTATION_TRANSPOSE -> ExifTransform(90, true)
    ExifInterface.ORIENTATION_FLIP_VERTICAL -> ExifTransform(180, true)
    ExifInterface.ORIENTATION_TRANSVERSE -> ExifTransform(270, true)
    else -> ExifTransform(0, false)
}
