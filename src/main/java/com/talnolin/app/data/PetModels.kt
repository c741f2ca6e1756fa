package com.talnolin.app.data

import org.json.JSONObject

private fun JSONObject.text(key: String): String =
    if (isNull(key)) "" else optString(key)

/**
 * Null, absent, non-numeric, NaN and infinite values all become null.
 */
private fun JSONObject.number(key: String): Double? =
    if (isNull(key)) null else optDouble(key).takeIf { !it.isInfinite() && !it.isNaN() }
