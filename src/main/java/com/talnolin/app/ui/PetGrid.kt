/*
 * Lays out pets as cards in rows of equal-width columns, choosing the column count from screen
 * shape and available width. Each row takes the next slice of the list, and a card tap reports
 * that pet's id. The two composition locals carry optional image loader and cache functions, both
 * null by default.
 */
package com.talnolin.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.talnolin.app.data.Pet

val LocalPetImageLoader = staticCompositionLocalOf<(suspend (String) -> Bitmap?)?> { null }
val LocalPetImageCache = staticCompositionLocalOf<((String) -> Bitmap?)?> { null }

@Composable
fun PetGrid(pets: List<Pet>, showIdentity: Boolean = false, onPet: (String) -> Unit) {
    val config = LocalConfiguration.current
    // A screen under 600dp wide and taller than wide always gets two columns, whatever the
    // measured width.
    val portraitPhone = config.screenWidthDp < 600 && config.screenHeightDp > config.screenWidthDp
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Adding one gap to both sides counts n cards with n-1 gaps; with a 16dp gap, 700dp gives
        // 716/176 = 4.07, so four columns.
        val columns = if (portraitPhone) 2 else ((maxWidth + Space.medium) / (160.dp + Space.medium)).toInt().coerceIn(2, 4)
        // This width only decides compact actions below 160dp, while the real card width comes
        // from the weights.
        val cardWidth = (maxWidth - Space.medium * (columns - 1)) / columns
        Column(verticalArrangement = Arrangement.spacedBy(Space.medium)) {
            for (start in 0 until pets.size step columns) {
                // The last row may hold from one card up to the full column count.
                val count = minOf(columns, pets.size - start)
                val soloWide = count == 1
                // Minimum intrinsic height plus fillMaxHeight on each card makes every card in a
                // row as tall as the tallest.
                Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(Space.medium), verticalAlignment = Alignment.Top) {
                    for (index in start until start + count) {
                        val pet = pets[index]
                        PetCard(
                            pet.cardJson(),
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                            wideAction = soloWide,
                            compactAction = cardWidth < 160.dp,
                            metaText = if (showIdentity) "${pet.speciesText} · ${pet.genderText}" else null,
                            onClick = { onPet(pet.id) },
                        )
                    }
                    // Spacers keep a partial row's cards as wide as in full rows, but a lone card
                    // fills the whole row.
                    if (!soloWide) repeat(columns - count) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
