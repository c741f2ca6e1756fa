package com.talnolin.app.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared corner radii, growing from small elements up to navigation.
 */
object Radius {
    val tiny: Dp = 8.dp
    val small: Dp = 12.dp
    val control: Dp = 16.dp
    val card: Dp = 20.dp
    val hero: Dp = 24.dp
    val navigation: Dp = 26.dp
    // Larger than any control's half height, so the shape clamps to fully round ends.
    val pill: Dp = 999.dp
}
