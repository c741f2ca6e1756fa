/*
 * Lays out a pet's profile facts inside the caller's column as two side-by-side rows, then one
 * full-width fact, with dividers between them. Dates go through healthDate before display, the
 * sterilized flag becomes one of two fixed labels, and colour and microchip text show as stored.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cake
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talnolin.app.data.Pet
import com.talnolin.app.data.healthDate

/** Basic profile facts of a pet: dates, coat colour, sterilization and microchip number. */
@Composable
internal fun ColumnScope.PetBasicInfoContent(
    pet: Pet,
) {
    // Each cell has weight(1f), so the two cells split the width left after the Space.page gap
    // evenly. Top alignment keeps both labels level when one value wraps taller.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Space.page),
        verticalAlignment = Alignment.Top,
    ) {
        ProfileFact(
            "生日",
            healthDate(pet.birthday),
            Icons.Outlined.Cake,
            Modifier.weight(1f)
        )
        ProfileFact(
            "到家日期",
            healthDate(pet.adoptionDate),
            Icons.Outlined.Home,
            Modifier.weight(1f)
        )
    }
    HorizontalDivider(color = Brand.line)
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Space.page),
        verticalAlignment = Alignment.Top,
    ) {
        ProfileFact("毛色", pet.color, Icons.Outlined.Palette, Modifier.weight(1f))
        // Because sterilized is a Boolean, this cell always shows one of the two labels and is
        // never blank.
        ProfileFact(
            "绝育情况",
            if (pet.sterilized) "已绝育" else "未绝育",
            Icons.Outlined.VerifiedUser,
            Modifier.weight(1f)
        )
    }
    HorizontalDivider(color = Brand.line)
    // The microchip fact has no weight modifier because it sits directly in the ColumnScope,
    // outside any Row.
    ProfileFact("芯片号", pet.microchipNo, Icons.Outlined.Memory)
}
