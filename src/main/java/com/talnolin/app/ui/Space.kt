package com.talnolin.app.ui

import androidx.compose.ui.unit.dp

/**
 * Spacing steps rising by 4 dp, from tiny (4) to bottom (28); inset and item reuse steps of the scale.
 */
object Space {
    val tiny = 4.dp
    val inset = 4.dp
    val small = 8.dp
    val medium = 12.dp
    val item = 12.dp
    val page = 16.dp
    val large = 20.dp
    val section = 24.dp
    val bottom = 28.dp
}
