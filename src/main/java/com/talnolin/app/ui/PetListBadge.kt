/*
 * Shows a round badge with the pet count, drawn only once a list is present.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnolin.app.data.Pet

@Composable
internal fun PetListBadge(
    pets: List<Pet>?,
) {
    // A null list draws nothing, not even the spacer, but an empty list still shows a badge
    // reading 0.
    pets?.let {
        // Keeps a small gap before the badge.
        Spacer(Modifier.width(Space.small))
        Surface(shape = CircleShape, color = Brand.peach) {
            Text(
                text = "${it.size} 只",
                modifier = Modifier.padding(horizontal = Space.small, vertical = 2.dp),
                color = Brand.ink,
                style = Type.small,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
