/*
 * Holds an image rotation value and a mirror flag.
 */
package com.talnolin.app.data

data class ExifTransform(val rotation: Int, val mirror: Boolean)
