/*
 * Holds a wheel picker's starting scroll index and its centered frequency.
 */
package com.talnolin.app.ui

internal data class RepeatFrequencyWheelSeed(
    val firstVisibleItemIndex: Int,
    val centeredFrequency: String,
)
