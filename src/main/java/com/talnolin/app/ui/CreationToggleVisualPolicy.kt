package com.talnolin.app.ui

internal data class CreationToggleVisualPolicy(
    val mutedSurface: Boolean,
    val mutedContent: Boolean,
    val pressMotion: Boolean,
)
