/*
 * Square crop region in image pixels: top-left corner and side length.
 */
package com.talnolin.app.data

internal data class AvatarCropBounds(val left: Int, val top: Int, val size: Int)
