package com.talnolin.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Semantics block that captures the crop state, for Modifier.semantics(properties = ...).
 * Passes the state holders rather than their values, so each call reads the current zoom and
 * center.
 */
internal fun avatarCropSemanticsLambda(
    bitmap: Bitmap,
    processing: MutableState<Boolean>,
    zoom: MutableFloatState,
    centerX: MutableFloatState,
    centerY: MutableFloatState,
): SemanticsPropertyReceiver.() -> Unit = {
    avatarCropSemantics(
        bitmap = bitmap,
        processing = processing,
        zoom = zoom,
        centerX = centerX,
        centerY = centerY,
    )
}
