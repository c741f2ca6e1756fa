/*
 * Reads a number key as Double; null, missing, NaN or infinite give null.
 */
package com.talnolin.app.data

import org.json.JSONObject

internal fun JSONObject.number(key: String): Double? =
    if (isNull(key)) null else optDouble(key).takeIf { !it.isInfinite() && !it.isNaN() }
