/*
 * Names six sections, and their declaration order fixes each constant's ordinal.
 */
package com.talnolin.app.ui

enum class HomeSection {
    Onboarding,
    FirstRecord,
    Tips,
    Reminders,
    HealthOverview,
    Expense,
}
