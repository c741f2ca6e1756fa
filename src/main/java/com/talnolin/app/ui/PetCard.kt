package com.talnolin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * One pet in the grid, read from Pet.cardJson() keys (id, name, species, breed, ageText, avatar).
 * The card and its avatar and name take part in the shared transition to the pet's detail page.
 * wideAction stretches the action across a card that has a row to itself; compactAction keeps
 * only its arrow on a narrow card.
 */
@Composable
fun PetCard(
    json: JSONObject,
    modifier: Modifier = Modifier,
    wideAction: Boolean = false,
    compactAction: Boolean = false,
    metaText: String? = null,
    onClick: () -> Unit,
) {
    // A missing id leaves "pet/", which the shared-transition modifiers skip.
    val entity = "pet/${json.displayText("id")}"
    val name = json.displayText("name", "宠物")
    val details = listOf(json.displayText("breed"), json.displayText("ageText")).filter { it.isNotBlank() }
    Surface(onClick, modifier.entityCard(entity), shape = RoundedCornerShape(Radius.card), color = Brand.surface) {
        Column(Modifier.padding(Space.page), verticalArrangement = Arrangement.spacedBy(Space.small)) {
            PetAvatar(json.displayText("species"), name, Modifier.size(56.dp).entityPart(entity, "avatar"), json.displayText("avatar"))
            Text(name, Modifier.entityPart(entity, "name"), style = Type.cardTitle, color = Brand.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (metaText != null) Text(metaText, style = Type.small, color = Brand.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (details.isNotEmpty()) Text(details.joinToString(" · "), style = Type.small, color = Brand.muted, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Pushes the action to the bottom when the row makes the card taller than its content.
            Spacer(Modifier.weight(1f))
            PetActionButton(onClick, if (wideAction) Modifier.fillMaxWidth() else Modifier) {
                if (compactAction) Icon(Icons.Outlined.ChevronRight, "查看档案") else Text("查看档案")
            }
        }
    }
}
