package com.talnolin.app.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Centred mascot with a title and a muted hint, for lists that loaded with nothing in them. The
 * image is decorative: the title already says what it shows.
 */
@Composable
fun EmptyState(title: String, subtitle: String, @DrawableRes imageRes: Int) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = Space.section),
        verticalArrangement = Arrangement.spacedBy(Space.small),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(imageRes), null, Modifier.size(120.dp))
        Text(title, style = Type.cardTitle, color = Brand.ink, textAlign = TextAlign.Center)
        Text(subtitle, style = Type.small, color = Brand.muted, textAlign = TextAlign.Center)
    }
}
