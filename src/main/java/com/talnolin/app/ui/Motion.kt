package com.talnolin.app.ui

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

// The curve the creation flow shares with the page and shared-element transitions.
val petMotionEasing: Easing = FastOutSlowInEasing

/**
 * Shrinks the element slightly while the given source reports a press, so the feedback follows
 * the same touches as the clickable that owns the source.
 */
@Composable
fun Modifier.motionPress(interaction: InteractionSource): Modifier {
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 0.96f else 1f, tween(120, easing = petMotionEasing), label = "press")
    return graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}

// 48dp is the smallest touch target the platform's accessibility guidance allows.
fun Modifier.tapTarget(): Modifier = sizeIn(minWidth = 48.dp, minHeight = 48.dp)
