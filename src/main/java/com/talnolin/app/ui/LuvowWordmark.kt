/*
 * Draws the wordmark drawable as wide as its parent allows, capped at 248 dp, with the height set
 * by a fixed aspect ratio.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.talnolin.app.R

@Composable
fun LuvowWordmark() {
    // The modifier order matters: widthIn caps the width first, fillMaxWidth then takes up to 248
    // dp, and aspectRatio sets the height, so 248 / 2.9986188 gives about 82.7 dp.
    Image(
        painter = painterResource(R.drawable.luvow_wordmark),
        contentDescription = "栖侣 Luvow",
        modifier = Modifier
            .widthIn(max = 248.dp)
            .fillMaxWidth()
            // Width-to-height ratio of the wordmark image
            .aspectRatio(2.9986188f),
    )
}
