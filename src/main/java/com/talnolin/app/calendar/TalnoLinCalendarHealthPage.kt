/*
 * Fetches one page of a pet's health records and copies its items, total and hasMore into a Page.
 */
package com.talnolin.app.calendar

import com.talnolin.app.data.HealthRecord

internal suspend fun TalnoLinCalendar.healthPage(
    pet: String,
    pageNumber: Int,
): TalnoLinCalendar.Page<HealthRecord> {
    val result = api.healthRecords(pet, "", pageNumber)
    return TalnoLinCalendar.Page(result.items, result.total, result.hasMore)
}
