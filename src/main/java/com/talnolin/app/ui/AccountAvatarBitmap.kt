/*
 * Connects avatar storage to the UI by reading the prepared bytes and then decoding them in
 * memory.
 */
package com.talnolin.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.talnolin.app.data.AvatarImages

/** 读取已准备好的待定头像并解码为 Bitmap。 */
internal fun accountAvatarBitmap(context: android.content.Context, pending: Uri): Bitmap? {
    val bytes = AvatarImages.readPrepared(context, pending)
    // Yields null when the bytes do not form a decodable image.
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
