/*
 * Turns a possibly out-of-range year, month and day into a valid date inside min..max.
 */
package com.talnolin.app.ui

import java.time.LocalDate
import java.time.YearMonth

internal fun boundedSelectionDate(
    year: Int,
    month: Int,
    day: Int,
    min: LocalDate,
    max: LocalDate,
): LocalDate {
    // Throws IllegalArgumentException when min falls after max.
    require(!min.isAfter(max))
    val boundedYear = year.coerceIn(min.year, max.year)
    val boundedMonth = month.coerceIn(1, 12)
    val yearMonth = YearMonth.of(boundedYear, boundedMonth)
    // Clamping to the month length keeps atDay from throwing, so day 31 of February 2023 becomes
    // the 28th.
    val boundedDay = day.coerceIn(1, yearMonth.lengthOfMonth())
    // Catches dates still outside the bounds, so month 1 with min 2024-03-10 yields 2024-03-10.
    return yearMonth.atDay(boundedDay).coerceIn(min, max)
}
