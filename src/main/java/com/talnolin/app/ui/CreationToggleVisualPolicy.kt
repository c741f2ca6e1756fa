package com.talnolin.app.ui

internal data class CreationToggleVisualPolicy(
    val mutedSurface: Boolean,
    val mutedContent: Boolean,
    val pressMotion: Boolean,
)

/**
 * A disabled toggle mutes both its surface and its content and drops the press motion; an enabled
 * one keeps the accent colours and the motion.
 */
internal fun creationToggleVisualPolicy(enabled: Boolean): CreationToggleVisualPolicy =
    CreationToggleVisualPolicy(
        mutedSurface = !enabled,
        mutedContent = !enabled,
        pressMotion = enabled,
    )
