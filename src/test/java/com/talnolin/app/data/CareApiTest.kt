/*
 * Runs reminder, care task and food record calls of TalnoLinApi against the backend, checking list
 * filters, status changes and edits. The api is lazy, so it is first built inside a test, after
 * Host.setUp has run. Each test registers a new account before saving anything. Dates are taken
 * from reminderZone and foodZone.
 */
package com.talnolin.app.data

import com.talnolin.stubs.Host
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CareApiTest {
    private val api by lazy { TalnoLinApi(RuntimeEnvironment.getApplication()) }

    @Before
    fun setUp() {
        Host.setUp()
    }

    @Test
    fun repeatingReminderCompletesIntoItsNextOccurrence() = runBlocking {
        api.registerNew()
        val pet = api.save(PetDraft(name = "咪咪"))
        val today = LocalDate.now(reminderZone)
        // Weekly on today's weekday, so it is due today. The bath reminder is three days out with
        // no pet and falls under upcoming.
        val weekly = api.saveReminder(ReminderDraft(title = "驱虫", type = "DEWORMING", petId = pet.id, date = today.toString(), repeatFreq = "WEEKLY", repeatWeekdays = setOf(today.dayOfWeek.value)))
        val bath = api.saveReminder(ReminderDraft(title = "洗澡", type = "BATH", date = today.plusDays(3).toString()))
        assertEquals(listOf(weekly.id), api.reminders("today").items.map { it.id })
        assertEquals(listOf(bath.id), api.reminders("upcoming").items.map { it.id })

        val completed = api.completeReminder(weekly.id) as JSONObject
        val next = Reminder.fromJson(completed.getJSONObject("next"))
        // Completing a weekly reminder returns the next occurrence, one week after the original
        // due time.
        assertEquals(OffsetDateTime.parse(weekly.dueAt).plusWeeks(1), OffsetDateTime.parse(next.dueAt))
        assertEquals(listOf(weekly.id), api.reminders("completed").items.map { it.id })
        // Reopening takes back the occurrence the completion created.
        assertEquals("PENDING", api.reopenReminder(weekly.id).status)
        // Both are pending again, so reopening left no separate next occurrence behind.
        assertEquals(setOf(weekly.id, bath.id), api.reminders("pending").items.map { it.id }.toSet())
        api.deleteReminder(bath.id)
        // The all filter narrowed by pet and date still finds the weekly reminder once the bath
        // one is deleted.
        assertEquals(listOf(weekly.id), api.reminders("all", pet.id, today.toString()).items.map { it.id })
    }

    @Test
    fun careTaskKeepsItsLocalDueTimeAndIsConfirmedAbsentOnceDeleted() = runBlocking {
        api.registerNew()
        api.me()
        val task = api.saveCareTask(CareDraft(title = "剪指甲", dueDate = "2030-05-01", dueTime = "18:30"))
        // Local 18:30 on the due date comes back with a +08:00 offset, and a due date in the
        // future is not overdue.
        assertEquals("2030-05-01T18:30:00+08:00", task.dueAt)
        assertFalse(task.isOverdue)
        assertEquals("2030-05-02T08:00:00+08:00", api.saveCareTask(CareDraft(id = task.id, title = "剪指甲", dueDate = "2030-05-02", dueTime = "08:00")).dueAt)
        // Each status call returns the updated task, walking from COMPLETED to PENDING to
        // CANCELLED.
        assertEquals("COMPLETED", api.completeCareTask(task.id).status)
        assertEquals("PENDING", api.reopenCareTask(task.id).status)
        assertEquals("CANCELLED", api.cancelCareTask(task.id).status)
        assertEquals(listOf(task.id), api.careTasks("CANCELLED", "", false, 1).items.map { it.id })
        api.deleteCareTask(task.id)
        // Checking absence needs the verified identity, and it is true once the task is deleted.
        assertTrue(api.confirmCareTaskAbsent(task.id, api.verifiedIdentity()!!))
    }

    @Test
    fun foodRecordsAreEditedDeletedAndFilteredByDay() = runBlocking {
        api.registerNew()
        val pet = api.save(PetDraft(name = "咪咪"))
        val today = LocalDate.now(foodZone)
        // fedAt two days back, truncated to whole seconds.
        val earlier = api.createFoodRecord(FoodDraft(petId = pet.id, foodType = "SNACK", fedAt = OffsetDateTime.now(foodZone).minusDays(2).withNano(0).toString()))
        // No fedAt is set here; the one-day listing below shows it falls on today.
        val recent = api.createFoodRecord(FoodDraft(petId = pet.id, name = "猫粮", amount = "30", unit = "g"))
        // The amount text 35.5 comes back as the number 35.5.
        assertEquals(35.5, api.updateFoodRecord(FoodDraft.fromRecord(recent).copy(amount = "35.5")).amount)
        // A one-day range returns only the recent record. Widening the start by two days adds the
        // earlier one after it.
        assertEquals(listOf(recent.id), api.foodRecords(pet.id, today.toString(), today.toString(), 1).items.map { it.id })
        assertEquals(listOf(recent.id, earlier.id), api.foodRecords(pet.id, today.minusDays(2).toString(), today.toString(), 1).items.map { it.id })
        api.deleteFoodRecord(earlier.id)
        // An empty start date leaves the lower end of the range open.
        assertEquals(listOf(recent.id), api.foodRecords(pet.id, "", today.toString(), 1).items.map { it.id })
    }
}
