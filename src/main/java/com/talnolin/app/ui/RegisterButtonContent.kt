/*
 * Fills a register button's row with a small spinner while busy, or with the 注册 label in the
 * card-title style otherwise.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.RegisterButtonContent(
    busy: Boolean,
) {
    // The spinner and the label are never both shown, so the busy state swaps one for the other.
    if (busy) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    } else {
        Text("注册", style = Type.cardTitle)
    }
}
