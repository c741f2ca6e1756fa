package com.talnolin.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each getter reads LocalDarkTheme on every access, so it can only be called during composition
 * and follows theme changes without a restart. Values are ARGB.
 */
object Brand {
    val Orange: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFFFF8A3D) else Color(0xFFFF6A00)
    val Blue: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFF5B8DFF) else Color(0xFF075BFF)
    val Yellow: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFFFFD34D) else Color(0xFFFFC400)
    val Green: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFF00D6A5) else Color(0xFF00C99A)
    val Danger: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFFFF7A72) else Color(0xFFB3261E)
    val HeroStart: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFFFFC44D) else Color(0xFFFFB52E)
    /**
     * A plain value, not a composable getter: it is the same in both themes and can be read
     * outside composition.
     */
    val OnAccent: Color = Color.White
    val Ink: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFFF2EEE9) else Color(0xFF222222)
    val Muted: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFFB3AAA0) else Color(0xFF76716B)
    val Ground: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFF1B1714) else Color(0xFFFFF8F2)
    val Peach: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFF3D2C1E) else Color(0xFFFFEDDF)
    val Line: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFF3C342B) else Color(0xFFF2E8DF)
    val Surface: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFF28221C) else Color.White
    val Skeleton: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFF2E2823) else Color(0xFFE7DED7)
    val DangerSurface: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFF3A2522) else Color(0xFFFFEDEA)
    val MintSurface: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFF16382E) else Color(0xFFE6F7F1)
    /**
     * Alpha 0x33 is 51/255, about 20% black in light theme. In dark theme alpha is zero, so the
     * scrim draws nothing.
     */
    val ModalScrim: Color @Composable get() = if (LocalDarkTheme.current) Color(0x00000000) else Color(0x33000000)
}
