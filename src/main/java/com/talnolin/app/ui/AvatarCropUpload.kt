/*
 * Crops a bitmap to a cached file off the main thread and delivers its Uri; on failure or
 * cancellation it discards the file, and processing is cleared on every exit path.
 */
package com.talnolin.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.talnolin.app.data.AvatarCropBounds
import com.talnolin.app.data.AvatarImages
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

private suspend fun cropAndDeliverAvatar(
    scope: CoroutineScope,
    context: Context,
    current: Bitmap,
    crop: AvatarCropBounds,
    onCropped: (Uri) -> Unit,
    error: MutableState<String>,
    processing: MutableState<Boolean>,
) {
    // Declared before the try so each catch can discard whatever was prepared.
    var prepared: Uri? = null
    try {
        withContext(Dispatchers.IO) { prepared = AvatarImages.cropToCache(context, current, crop) }
        // Skips delivery if the scope was cancelled during the crop.
        scope.ensureActive()
        onCropped(checkNotNull(prepared))
    } catch (exception: CancellationException) {
        AvatarImages.discard(context, prepared)
        processing.value = false
        throw exception
    } catch (exception: Exception) {
        error.value = "头像处理失败，请重试"
        AvatarImages.discard(context, prepared)
    } catch (throwable: Throwable) {
        AvatarImages.discard(context, prepared)
        processing.value = false
        throw throwable
    }
    processing.value = false
}
