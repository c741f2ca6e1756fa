/*
 * Holds the index, offset and size of one visible wheel item.
 */
package com.talnolin.app.ui

internal data class RepeatWheelVisibleItem(
    val index: Int,
    val offset: Int,
    val size: Int,
)
