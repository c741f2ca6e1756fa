/*
 * Flags which repeat-rule controls show; the preview is shown unless turned off.
 */
package com.talnolin.app.ui

internal data class RepeatRuleVisibility(
    val intervalControls: Boolean,
    val weekdays: Boolean,
    val preview: Boolean = true,
)
