/*
 * Shared finance helpers: a fixed Shanghai zone, date normalisation, money formatting and lenient
 * JSON readers.
 */
package com.talnolin.app.data

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONObject

val financeZone: ZoneId = ZoneId.of("Asia/Shanghai")

/**
 * Input that is not an offset timestamp, such as a plain date, is returned unchanged.
 */
fun financeDate(value: String): String = runCatching {
    OffsetDateTime.parse(value).atZoneSameInstant(financeZone).toLocalDate().toString()
}.getOrDefault(value)

fun moneyText(value: BigDecimal): String = "¥${value.setScale(2, RoundingMode.HALF_UP).toPlainString()}"

internal fun text(j: JSONObject, name: String): String = j.text(name)

/**
 * A missing or non-numeric field yields zero.
 */
internal fun decimal(j: JSONObject, name: String): BigDecimal =
    runCatching { BigDecimal(j.optString(name)) }.getOrDefault(BigDecimal.ZERO)
