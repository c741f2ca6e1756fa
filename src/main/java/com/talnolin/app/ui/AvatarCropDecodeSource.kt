/*
 * Passes a source Uri to AvatarImages.decodeSource and returns its nullable Bitmap.
 */
package com.talnolin.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.talnolin.app.data.AvatarImages

internal fun decodeAvatarSource(context: Context, source: Uri): Bitmap? =
    AvatarImages.decodeSource(context, source)
