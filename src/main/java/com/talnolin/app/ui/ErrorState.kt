package com.talnolin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

/**
 * A failed load with its retry. hasData says whether earlier content is still shown below, so
 * the card tells the reader that content may be out of date instead of implying nothing loaded.
 * Retry is disabled while busy, so a tap cannot start a second load.
 */
@Composable
fun ErrorState(
    message: String,
    hasData: Boolean,
    busy: Boolean,
    onRetry: () -> Unit,
    title: String = "暂时无法加载",
) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(Radius.card), color = Brand.dangerSurface) {
        Column(Modifier.padding(Space.page), verticalArrangement = Arrangement.spacedBy(Space.small)) {
            Text(title, style = Type.cardTitle, color = Brand.danger)
            Text(message, Modifier.semantics { liveRegion = LiveRegionMode.Polite }, style = Type.body, color = Brand.ink)
            if (hasData) Text("下方为上次加载的内容，可能不是最新", style = Type.small, color = Brand.muted)
            PetActionButton(onRetry, enabled = !busy) { Text(if (busy) "正在重试…" else "重试") }
        }
    }
}
