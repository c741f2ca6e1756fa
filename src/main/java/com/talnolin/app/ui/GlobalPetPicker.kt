/*
 * Shows the selected pet as a tappable card and opens a selection sheet when the card is tapped.
 * The only local state is the open flag. The selection itself belongs to the caller, which passes
 * it in as `selected` and receives changes through `onSelect`. The sheet's options come from
 * petSelectionOptions, which gets the same placeholder.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnolin.app.data.Pet

@Composable
fun GlobalPetPicker(
    pets: List<Pet>,
    selected: String,
    enabled: Boolean,
    placeholder: String? = null,
    onSelect: (String) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    // If `selected` matches no pet id, for example when it is empty or stale, `current` is null.
    // The card then shows the placeholder text and a blank circle.
    val current = pets.firstOrNull { it.id == selected }
    // This default applies only to the card's label. petSelectionOptions receives the raw nullable
    // placeholder.
    val placeholderText = placeholder ?: "选择宠物"
    val currentName = current?.name ?: placeholderText
    val shape = RoundedCornerShape(Radius.control)
    Surface(onClick = { open = true }, enabled = enabled, shape = shape, color = Brand.peach) {
        Row(modifier = Modifier.fillMaxWidth().padding(Space.small), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.small)) {
            if (current == null) {
                Surface(modifier = Modifier.size(40.dp), shape = CircleShape, color = Brand.peach) { }
            } else {
                PetAvatar(current.species, current.name, modifier = Modifier.size(40.dp), avatarKey = current.avatar)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text("当前宠物", color = Brand.muted, style = Type.small)
                Text(currentName, style = Type.cardTitle, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            Icon(Icons.Outlined.ExpandMore, contentDescription = "选择宠物", modifier = Modifier.size(20.dp))
        }
    }
    // Checking `enabled` here hides an already open sheet when the picker is disabled. `open`
    // stays true, so the sheet reappears if the picker is enabled again.
    if (open && enabled) {
        val options = petSelectionOptions(pets, placeholder)
        // The dismiss lambda resets `open`. `onSelect` is passed through unchanged.
        SelectionSheet("选择宠物", options, selected, { open = false }, onSelect)
    }
}
