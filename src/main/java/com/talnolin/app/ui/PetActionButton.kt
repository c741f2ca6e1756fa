/*
 * Draws the app's action buttons. A peach tonal button takes its press animation from a shared
 * interaction source. A text-label wrapper picks that button or an outlined one and treats loading
 * as disabled.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 统一动作按钮样式。 */
@Composable
fun PetActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // One source is remembered across recompositions and handed to both motionPress and the
    // button, so the press animation tracks the button's real press state.
    val interaction = remember { MutableInteractionSource() }
    // The border stays Brand.line whether the button is enabled or disabled; only the fill and
    // content colours switch to the line and muted tones.
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier.motionPress(interaction),
        enabled = enabled,
        shape = RoundedCornerShape(Radius.small),
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = Brand.peach,
            contentColor = Brand.ink,
            disabledContainerColor = Brand.line,
            disabledContentColor = Brand.muted,
        ),
        border = BorderStroke(1.dp, Brand.line),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        interactionSource = interaction,
        content = content,
    )
}

/**
 * The same button with a text label; secondary is the outlined variant for a dismissing action,
 * and loading swaps the label for a spinner and blocks further taps.
 */
@Composable
fun PetActionButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    secondary: Boolean = false,
    onClick: () -> Unit,
) {
    // Both branches pass enabled && !loading, so a loading button ignores taps even when enabled
    // is true.
    if (secondary) {
        // The outlined variant shows no spinner while loading; it only disables, and it sets the
        // label colour to ink explicitly.
        OutlinedButton(onClick, modifier, enabled && !loading, RoundedCornerShape(Radius.small), border = BorderStroke(1.dp, Brand.line)) {
            Text(text, color = Brand.ink)
        }
    } else {
        PetActionButton(onClick, modifier, enabled && !loading) {
            // While loading, an 18 dp spinner with a 2 dp stroke replaces the label inside the
            // tonal button's padding.
            if (loading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text(text)
        }
    }
}
