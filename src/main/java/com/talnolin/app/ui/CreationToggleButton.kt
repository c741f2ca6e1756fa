package com.talnolin.app.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The round dock button of the creation flow. The navigation bar shows it as the add button, the
 * overlay redraws it in the same place as the menu's close button, and a form opened from the
 * dock shows its save there. progress 0..1 turns the icon by up to 45 degrees, so the plus
 * becomes a cross as the menu opens.
 */
@Composable
fun CreationToggleButton(
    label: String,
    modifier: Modifier = Modifier,
    progress: Float = 0f,
    enabled: Boolean = true,
    icon: ImageVector = Icons.Outlined.Add,
    trailingModifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val policy = creationToggleVisualPolicy(enabled)
    val interaction = remember { MutableInteractionSource() }
    Surface(
        onClick = onClick,
        modifier = modifier.size(56.dp)
            .then(if (policy.pressMotion) Modifier.motionPress(interaction) else Modifier)
            .then(trailingModifier)
            .semantics {
                contentDescription = label
                role = Role.Button
            },
        enabled = enabled,
        shape = CircleShape,
        color = if (policy.mutedSurface) Brand.line else Brand.orange,
        contentColor = if (policy.mutedContent) Brand.muted else Brand.onAccent,
        shadowElevation = if (enabled) 6.dp else 0.dp,
        interactionSource = interaction,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(28.dp).rotate(45f * progress))
        }
    }
}
