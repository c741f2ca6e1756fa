/*
 * Holds an anchor rectangle, a progress value read on demand, and two flags.
 */
package com.talnolin.app.ui

import androidx.compose.ui.geometry.Rect

data class CreationFormPlacement(
    val anchor: Rect,
    val progress: () -> Float,
    val moving: Boolean,
    val dockButton: Boolean,
)
