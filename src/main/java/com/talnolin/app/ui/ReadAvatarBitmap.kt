/*
 * Loads a prepared avatar image from a URI into a Bitmap and returns null if reading or decoding
 * fails.
 */
package com.talnolin.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.talnolin.app.data.AvatarImages

internal fun readAvatarBitmap(context: Context, uri: Uri): Bitmap? = try {
    val bytes = AvatarImages.readPrepared(context, uri)
    // decodeByteArray also returns null when the bytes are not a decodable image.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
} catch (_: Throwable) {
    null
}
