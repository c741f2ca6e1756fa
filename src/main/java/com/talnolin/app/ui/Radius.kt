package com.talnolin.app.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared corner radii, growing from small elements up to navigation.
 */
object Radius {
    val Small: Dp = 12.dp
    val Control: Dp = 16.dp
    val Card: Dp = 20.dp
    val Hero: Dp = 24.dp
    val Navigation: Dp = 26.dp
}
