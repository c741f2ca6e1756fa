package com.talnolin.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.talnolin.app.data.avatarCropBounds

private suspend fun PointerInputScope.detectAvatarCropGestures(
    bitmap: Bitmap,
    processing: MutableState<Boolean>,
    zoom: MutableFloatState,
    centerX: MutableFloatState,
    centerY: MutableFloatState,
) {
    // Checked only once, when the detector starts; later changes of processing are not seen by
    // this check.
    if (processing.value) return
    detectTransformGestures { _, pan, gestureZoom, _ ->
        zoom.floatValue = (zoom.floatValue * gestureZoom).coerceIn(1f, 4f)
        // Zero-delta move after the zoom change, so the center is re-applied before the bounds
        // below are read.
        moveAvatarCrop(
            bitmap = bitmap,
            processing = processing,
            zoom = zoom,
            centerX = centerX,
            centerY = centerY,
            deltaX = 0f,
            deltaY = 0f,
        )
        // Read after the zoom step so the pan scale uses the new crop size; pan is negated because
        // dragging the image moves the crop the other way.
        val bounds = avatarCropBounds(
            width = bitmap.width,
            height = bitmap.height,
            zoom = zoom.floatValue,
            centerX = centerX.floatValue,
            centerY = centerY.floatValue,
        )
        // Pan in view pixels, scaled to the crop size and normalized to the bitmap dimensions.
        moveAvatarCrop(
            bitmap = bitmap,
            processing = processing,
            zoom = zoom,
            centerX = centerX,
            centerY = centerY,
            deltaX = -pan.x * bounds.size / size.width / bitmap.width,
            deltaY = -pan.y * bounds.size / size.height / bitmap.height,
        )
    }
}
