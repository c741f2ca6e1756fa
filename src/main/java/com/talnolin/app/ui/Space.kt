package com.talnolin.app.ui

import androidx.compose.ui.unit.dp

/**
 * Spacing steps rising by 4 dp, from Tiny (4) to Bottom (28).
 */
object Space {
    val Tiny = 4.dp
    val Small = 8.dp
    val Medium = 12.dp
    val Page = 16.dp
    val Large = 20.dp
    val Section = 24.dp
    val Bottom = 28.dp
}
