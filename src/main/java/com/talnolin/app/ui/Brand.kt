/*
 * Supplies the app's named colors, most of which pick a dark or light value by reading
 * LocalDarkTheme.current each time their getter runs. Those getters are @Composable, so they can
 * only be read during composition, and callers recompose with the new color when the provided
 * theme flag changes.
 */
package com.talnolin.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object Brand {
    /**
     * Nothing is cached, so each access follows the nearest provided theme flag; the first color
     * is used when dark theme is on.
     */
    val orange: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFFFF8A3D) else Color(0xFFFF6A00)
    val blue: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFF5B8DFF) else Color(0xFF075BFF)
    val yellow: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFFFFD34D) else Color(0xFFFFC400)
    val green: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFF00D6A5) else Color(0xFF00C99A)
    val danger: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFFFF7A72) else Color(0xFFB3261E)
    /**
     * error just returns danger, so changing danger changes both.
     */
    val error: Color @Composable get() = danger
    val red: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFFFF8A80) else Color(0xFFF0524D)
    val warning: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFFFFB74D) else Color(0xFFB86E00)
    val paw: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFFB8612A) else Color(0xFFFFB27A)
    val mint: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFF1F6B57) else Color(0xFF9EE6D1)
    val heroStart: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFFFFC44D) else Color(0xFFFFB52E)
    val onAccent: Color = Color.White
    val ink: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFFF2EEE9) else Color(0xFF222222)
    val muted: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFFB3AAA0) else Color(0xFF76716B)
    // Between ink and muted: secondary text that must stay readable on warm surfaces.
    val inkMuted: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFFCFC7BE) else Color(0xFF5A554F)
    val ground: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFF1B1714) else Color(0xFFFFF8F2)
    val peach: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFF3D2C1E) else Color(0xFFFFEDDF)
    val line: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFF3C342B) else Color(0xFFF2E8DF)
    val surface: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFF28221C) else Color.White
    val surfaceWarm: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFF2F261F) else Color(0xFFFFF3E8)
    val skeleton: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFF2E2823) else Color(0xFFE7DED7)
    val dangerSurface: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFF3A2522) else Color(0xFFFFEDEA)
    val mintSurface: Color @Composable get() = if (LocalDarkTheme.current) Color(0xFF16382E) else Color(0xFFE6F7F1)
    /**
     * In dark theme the alpha byte is zero, so the scrim draws nothing; light theme uses a
     * translucent black.
     */
    val modalScrim: Color @Composable get() = if (LocalDarkTheme.current) Color(0x00000000) else Color(0x33000000)
}
