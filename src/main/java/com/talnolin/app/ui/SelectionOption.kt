/*
 * Describes one choosable option by id and label, with defaults for subtitle, pet and icon, so
 * callers may pass only id and label.
 */
package com.talnolin.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Pets
import androidx.compose.ui.graphics.vector.ImageVector
import com.talnolin.app.data.Pet

data class SelectionOption(
    val id: String,
    val label: String,
    val subtitle: String = "",
    val pet: Pet? = null,
    val icon: ImageVector = Icons.Outlined.Pets,
)
