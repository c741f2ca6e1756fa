package com.talnolin.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Semantics block held as a named object that captures the crop state.
 */
private class AvatarCropSemanticsLambda(
    private val bitmap: Bitmap,
    private val processing: MutableState<Boolean>,
    private val zoom: MutableFloatState,
    private val centerX: MutableFloatState,
    private val centerY: MutableFloatState,
) : (SemanticsPropertyReceiver.() -> Unit) {
    /**
     * Passes the state holders rather than their values, so each call reads the current zoom and
     * center.
     */
    override fun invoke(receiver: SemanticsPropertyReceiver) = receiver.avatarCropSemantics(
        bitmap = bitmap,
        processing = processing,
        zoom = zoom,
        centerX = centerX,
        centerY = centerY,
    )
}
