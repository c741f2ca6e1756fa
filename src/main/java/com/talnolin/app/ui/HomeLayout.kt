/*
 * Builds the ordered home screen section list: at most one prompt section, then four fixed
 * sections.
 */
package com.talnolin.app.ui

internal fun homeSections(
    petCount: Int,
    healthRecordCount: Int,
    firstRecordDismissed: Boolean,
): List<HomeSection> = buildList {
    // No pets wins, so Onboarding replaces FirstRecord.
    when {
        petCount == 0 -> add(HomeSection.Onboarding)
        healthRecordCount == 0 && !firstRecordDismissed -> add(HomeSection.FirstRecord)
    }
    add(HomeSection.Reminders)
    add(HomeSection.HealthOverview)
    add(HomeSection.Expense)
    add(HomeSection.Tips)
}
