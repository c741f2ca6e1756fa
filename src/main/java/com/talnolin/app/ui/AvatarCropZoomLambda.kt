package com.talnolin.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * Zoom callback holding the crop state; every new value goes to avatarCropZoomChanged along with
 * that state.
 */
private class AvatarCropZoomLambda(
    private val zoom: MutableFloatState,
    private val bitmap: Bitmap,
    private val processing: MutableState<Boolean>,
    private val centerX: MutableFloatState,
    private val centerY: MutableFloatState,
) : ((Float) -> Unit) {
    override fun invoke(zoomValue: Float) = avatarCropZoomChanged(
        zoom = zoom,
        bitmap = bitmap,
        processing = processing,
        centerX = centerX,
        centerY = centerY,
        value = zoomValue,
    )
}
