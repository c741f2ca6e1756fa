/*
 * Shows a pet's allergens and notes inside the caller's column, each under a title, with a divider
 * between them. A blank value is replaced by the same placeholder and drawn in Brand.muted instead
 * of Brand.ink, so missing data looks different from filled data.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talnolin.app.data.Pet

/** Allergens and notes of a pet; blank values show a muted placeholder. */
@Composable
internal fun ColumnScope.PetCareNotesContent(
    pet: Pet,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(Space.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null contentDescription makes the icon decorative, and the title text beside it
        // carries the meaning.
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Brand.orange,
        )
        Text("过敏原", style = Type.cardTitle)
    }
    // ifBlank and isBlank use the same test, so a whitespace-only value like "  " gets the
    // placeholder and the muted colour together.
    Text(
        text = pet.allergens.ifBlank { "未填写" },
        style = Type.body,
        color = if (pet.allergens.isBlank()) Brand.muted else Brand.ink,
    )
    HorizontalDivider(color = Brand.line)
    Text("备注", style = Type.cardTitle)
    Text(
        text = pet.description.ifBlank { "未填写" },
        style = Type.body,
        color = if (pet.description.isBlank()) Brand.muted else Brand.ink,
    )
}
