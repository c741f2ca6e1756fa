/*
 * Describes a menu entry by kind, title and subtitle; its accessibility label reuses the title.
 */
package com.talnolin.app.ui

internal data class CreationMenuAction(
    val kind: String,
    val title: String,
    val subtitle: String,
) {
    val accessibilityLabel: String
        get() = title
}
