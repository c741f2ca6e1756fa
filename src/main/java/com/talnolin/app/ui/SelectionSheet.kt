package com.talnolin.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnolin.app.data.Pet

/**
 * Bottom sheet of options; the one whose id equals selected carries a check. Choosing reports the
 * id and then closes the sheet, so callers only store the value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SelectionSheet(
    title: String,
    options: List<SelectionOption>,
    selected: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // No drag handle: the default one carries a tooltip whose popup polls its position on every
    // frame, so the main looper never goes idle under Robolectric. The sheet still drags by its
    // content.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Brand.surface, dragHandle = null) {
        Text(title, Modifier.padding(start = Space.page, top = Space.large, end = Space.page), style = Type.cardTitle, color = Brand.ink)
        LazyColumn(Modifier.fillMaxWidth().navigationBarsPadding().padding(vertical = Space.small)) {
            items(options, key = { it.id }) { option ->
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 56.dp)
                        .clickable(role = Role.Button) {
                            onSelect(option.id)
                            onDismiss()
                        }
                        .padding(horizontal = Space.page, vertical = Space.small),
                    horizontalArrangement = Arrangement.spacedBy(Space.medium),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val pet = option.pet
                    if (pet != null) {
                        PetAvatar(pet.species, pet.name, Modifier.size(40.dp), pet.avatar)
                    } else {
                        Icon(option.icon, null, Modifier.size(24.dp), tint = Brand.orange)
                    }
                    Column(Modifier.weight(1f)) {
                        Text(option.label, style = Type.body, color = Brand.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (option.subtitle.isNotBlank()) Text(option.subtitle, style = Type.small, color = Brand.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    if (option.id == selected) Icon(Icons.Outlined.Check, "已选择", tint = Brand.orange)
                }
            }
        }
    }
}

/**
 * One option per pet, keyed by pet id. A placeholder adds a leading "" option, the choice of no
 * pet; a null placeholder leaves it out.
 */
fun petSelectionOptions(pets: List<Pet>, placeholder: String?): List<SelectionOption> =
    listOfNotNull(placeholder?.let { SelectionOption("", it) }) +
        pets.map { SelectionOption(it.id, it.name, listOf(it.speciesText, it.breed).filter(String::isNotBlank).joinToString(" · "), it) }
