/*
 * Builds the app's Material 3 theme from the Brand palette and Type styles, choosing a dark or
 * light color scheme from one flag. TalnoLinTheme first publishes that flag through
 * LocalDarkTheme. It then builds the scheme and installs it with a custom Typography in
 * MaterialTheme. Finally it sets the default content color before rendering content. Anything
 * inside content can read LocalDarkTheme, MaterialTheme.colorScheme and MaterialTheme.typography.
 */
package com.talnolin.app.ui

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.FontWeight

/**
 * Outside TalnoLinTheme this reads false. Being static, a change recomposes the whole provided
 * subtree rather than tracking individual readers.
 */
val LocalDarkTheme = staticCompositionLocalOf { false }

/**
 * darkTheme defaults to false, so callers that pass nothing get the light scheme, and
 * LocalDarkTheme reads false, the same value it has outside the theme.
 */
@Composable
fun TalnoLinTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The provider wraps everything below, so content sees the same darkTheme value that picked
    // the scheme.
    CompositionLocalProvider(LocalDarkTheme provides darkTheme) {
        // Both branches pass identical Brand colors for every role they name. The schemes differ
        // only in roles left unset, such as tertiary or inverseSurface, which keep each builder's
        // own dark or light defaults.
        val scheme = if (darkTheme) {
            darkColorScheme(
                primary = Brand.orange,
                onPrimary = Brand.onAccent,
                primaryContainer = Brand.peach,
                onPrimaryContainer = Brand.ink,
                secondary = Brand.blue,
                secondaryContainer = Brand.peach,
                onSecondaryContainer = Brand.ink,
                background = Brand.ground,
                onBackground = Brand.ink,
                surface = Brand.surface,
                onSurface = Brand.ink,
                surfaceVariant = Brand.ground,
                onSurfaceVariant = Brand.muted,
                surfaceTint = Brand.orange,
                surfaceContainerLowest = Brand.surface,
                surfaceContainerLow = Brand.ground,
                surfaceContainer = Brand.ground,
                surfaceContainerHigh = Brand.surface,
                surfaceContainerHighest = Brand.peach,
                outline = Brand.muted,
                outlineVariant = Brand.line,
                error = Brand.danger,
                errorContainer = Brand.dangerSurface,
                onErrorContainer = Brand.danger,
            )
        } else {
            lightColorScheme(
                primary = Brand.orange,
                onPrimary = Brand.onAccent,
                primaryContainer = Brand.peach,
                onPrimaryContainer = Brand.ink,
                secondary = Brand.blue,
                secondaryContainer = Brand.peach,
                onSecondaryContainer = Brand.ink,
                background = Brand.ground,
                onBackground = Brand.ink,
                surface = Brand.surface,
                onSurface = Brand.ink,
                surfaceVariant = Brand.ground,
                onSurfaceVariant = Brand.muted,
                surfaceTint = Brand.orange,
                surfaceContainerLowest = Brand.surface,
                surfaceContainerLow = Brand.ground,
                surfaceContainer = Brand.ground,
                surfaceContainerHigh = Brand.surface,
                surfaceContainerHighest = Brand.peach,
                outline = Brand.muted,
                outlineVariant = Brand.line,
                error = Brand.danger,
                errorContainer = Brand.dangerSurface,
                onErrorContainer = Brand.danger,
            )
        }
        // Text styles not named here keep the Material 3 defaults; bodyLarge and bodyMedium share
        // Type.body, and labelLarge is that same style at SemiBold weight.
        MaterialTheme(
            colorScheme = scheme,
            typography = Typography(
                titleLarge = Type.title,
                titleMedium = Type.cardTitle,
                bodyLarge = Type.body,
                bodyMedium = Type.body,
                bodySmall = Type.small,
                labelLarge = Type.body.copy(fontWeight = FontWeight.SemiBold),
                labelMedium = Type.small,
                labelSmall = Type.navigation,
            ),
        ) {
            // Sets the default color for content not placed inside a component that sets its own,
            // so plain text takes onBackground, which is Brand.ink in both schemes.
            CompositionLocalProvider(LocalContentColor provides scheme.onBackground) {
                content()
            }
        }
    }
}
