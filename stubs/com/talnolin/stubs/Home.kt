// Stands in for the backend's home dashboard (GET /dashboard), computed from the family's
// stored pets, records, reminders, members and bills at each request.
package com.talnolin.stubs

import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

internal fun BackendServer.homeRoutes() {
    route("GET", "/dashboard") { call ->
        val user = call.user
        val family = family(call)
        val today = today()
        val familyPets = pets.values.filter { it.familyId == family.id }
        val records = healthRecords.values.filter { pets[it.petId]?.familyId == family.id }
        val pending = reminders.values.filter { it.familyId == family.id && it.status == "PENDING" }.sortedBy { it.dueAt }
        val food = foodRecords.values.filter { it.familyId == family.id }
        // Days fed in a row, counted from yesterday while today has no feeding yet.
        val fedDays = food.map { it.fedAt.day() }.toSet() + reminders.values
            .filter { it.familyId == family.id && it.type == "FEEDING" && it.status == "COMPLETED" }
            .mapNotNull { it.completedAt?.day() }
        var day = if (today in fedDays) today else today.minusDays(1)
        var streak = 0
        while (day in fedDays) {
            streak++
            day = day.minusDays(1)
        }
        val since = familyPets.mapNotNull { it.adoptionDate ?: it.birthday }.minOrNull()
        val weekStart = today.minusDays(6)
        val bills = financeRecords.values.filter { it.familyId == family.id && YearMonth.from(it.transactionDate.day()) == YearMonth.from(today) }
        fun monthTotal(type: String) = bills.filter { it.type == type }.sumOf { it.amount }.toDouble()
        val topExpense = bills.filter { it.type == "EXPENSE" }.groupBy { it.categoryId }
            .maxByOrNull { (_, list) -> list.sumOf { it.amount } }?.key?.let { financeCategories[it]?.name }
        fun inWeek(date: LocalDate) = !date.isBefore(weekStart) && !date.isAfter(today)
        JSONObject()
            .put("user", user.json())
            .put("family", JSONObject().put("id", family.id).put("name", family.name))
            .put("unreadNotifications", notifications.count { it.userId == user.id && it.readAt == null })
            .put("stats", JSONObject()
                .put("companionDays", since?.let { ChronoUnit.DAYS.between(it, today) + 1 } ?: JSONObject.NULL)
                .put("healthRecordCount", records.size)
                .put("recordsThisMonth", records.count { YearMonth.from(it.recordDate.day()) == YearMonth.from(today) })
                .put("streakDays", streak)
                .put("memberCount", family.members.size)
                .put("monthExpense", monthTotal("EXPENSE"))
                .put("monthIncome", monthTotal("INCOME"))
                .put("topExpenseCategory", topExpense.orEmpty()))
            .put("pets", JSONArray(familyPets.map { it.json(this, user) }))
            .put("records", JSONArray(records.sortedByDescending { it.recordDate }.take(5).map { healthJson(it) }))
            .put("todayReminders", JSONArray(pending.filter { !it.dueAt.day().isAfter(today) }.map { reminderJson(it) }))
            .put("upcoming", JSONArray(pending.filter { it.dueAt.day().isAfter(today) && !it.dueAt.day().isAfter(today.plusDays(7)) }.map { reminderJson(it) }))
            .put("weeklyDigest", JSONObject()
                .put("from", weekStart.toString())
                .put("to", today.toString())
                .put("healthRecords", records.count { inWeek(it.recordDate.day()) })
                .put("weights", weights.values.count { pets[it.petId]?.familyId == family.id && inWeek(it.recordedAt.day()) })
                .put("foodRecords", food.count { inWeek(it.fedAt.day()) })
                .put("completedReminders", reminders.values.count { it.familyId == family.id && it.completedAt?.day()?.let(::inWeek) == true }))
    }
}
