/*
 * Loads the preview target's bitmap into previewBitmap, storing null when there is no target or
 * loader or the load throws.
 */
package com.talnolin.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun loadPreviewBitmap(
    previewTarget: MutableState<String?>,
    loader: (suspend (String) -> Bitmap?)?,
    previewBitmap: MutableState<Bitmap?>
) {
    previewBitmap.value = previewTarget.value
        ?.let { target ->
            try {
                loader?.invoke(target)
            } catch (error: CancellationException) {
                // Rethrown so coroutine cancellation propagates rather than becoming a null
                // preview.
                throw error
            } catch (_: Exception) {
                null
            }
        }
}
