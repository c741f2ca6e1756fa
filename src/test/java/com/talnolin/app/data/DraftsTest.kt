/*
 * Checks the form drafts without any backend. validate returns a map from field key to error, and
 * payload builds the JSON body for the server. Each test feeds invalid input to see which keys are
 * flagged, then valid input to see how the payload trims text, formats numbers and turns dates
 * into +08:00 instants. Drafts that carry an original stored instant reuse it when the edited day
 * or slot has not changed.
 */
package com.talnolin.app.data

import java.time.LocalDate
import java.time.OffsetDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Validation and request bodies of the drafts (../shared/endpoints.md §5). */
class DraftsTest {
    @Test
    fun petDraft() {
        val today = LocalDate.of(2025, 3, 1)
        // Each of the four is flagged: a blank name, a birthday after today, a date without zero
        // padding and a weight ending in a dot.
        val bad = PetDraft(name = " ", birthday = "2025-03-02", adoptionDate = "2023-5-1", weight = "5.")
        assertEquals(setOf("name", "birthday", "adoptionDate", "weight"), bad.validate(today).keys)
        // A birthday equal to today and a weight of 99.99 both pass.
        assertTrue(PetDraft(name = "Mimi", birthday = "2025-03-01", weight = "99.99").validate(today).isEmpty())
        val payload = PetDraft(name = " Mimi ", breed = " 英短 ", weight = "4.25").payload()
        assertEquals("Mimi" to "英短", payload.getString("name") to payload.getString("breed"))
        // Empty optional fields are sent as JSON null, not left out.
        assertTrue(payload.isNull("birthday"))
        assertEquals(4.25, payload.getDouble("weight"), 0.0)
        assertTrue(PetDraft(name = "Mimi").payload().isNull("weight"))
    }

    @Test
    fun reminderDraft() {
        // WEEKLY with no weekdays and 31 reminder days are each flagged alongside the blank title.
        val errors = ReminderDraft(title = " ", date = "2025-03-01", repeatFreq = "WEEKLY", reminderDays = "31").validate()
        assertTrue(errors.keys.containsAll(listOf("title", "repeatWeekdays", "reminderDays")))
        // A changed slot is rebuilt in Shanghai time; weekdays are filtered and sorted.
        val weekly = ReminderDraft(
            title = " 驱虫 ", date = "2025-03-01", time = "09:00", repeatFreq = "WEEKLY", repeatInterval = "2",
            repeatWeekdays = setOf(7, 3, 9), originalDueAt = "2025-02-28T01:00:00Z",
        ).payload()
        // The original 01:00Z is 09:00 on the previous day at +08:00, so the slot changed and date
        // plus time is rebuilt at +08:00.
        assertEquals("2025-03-01T09:00+08:00", weekly.getString("dueAt"))
        // Weekday 9 is outside 1 to 7 and is dropped, and 7 and 3 are sorted.
        assertEquals("[3,7]", weekly.getJSONArray("repeatWeekdays").toString())
        assertEquals(2, weekly.getInt("repeatInterval"))
        assertTrue(weekly.isNull("petId"))
        // The same slot keeps the stored instant; a one-time reminder sends interval 1 and no weekdays.
        val once = ReminderDraft(title = "a", date = "2025-03-01", time = "09:00", repeatInterval = "5", originalDueAt = "2025-03-01T01:00:00Z").payload()
        // 01:00Z is 09:00 on the same date at +08:00, so the stored instant is sent unchanged.
        assertEquals("2025-03-01T01:00:00Z", once.getString("dueAt"))
        // The interval of 5 is replaced by 1 because nothing repeats.
        assertEquals(1, once.getInt("repeatInterval"))
        assertFalse(once.has("repeatWeekdays"))
        assertTrue(once.isNull("repeatUntil"))
    }

    @Test
    fun healthDraft() {
        // Flagged: no pet, no title, a next due date before the record date, and days of 0 on a
        // MEDICATION record.
        val errors = HealthDraft(recordDate = "2025-03-01", nextDueAt = "2025-02-01", type = "MEDICATION", days = "0").validate()
        assertEquals(setOf("pet", "title", "nextDueAt", "days"), errors.keys)
        // A record date in the future is rejected.
        assertTrue("recordDate" in HealthDraft(petId = "p1", title = "t", recordDate = "2999-01-01").validate())
        val payload = HealthDraft(
            petId = "p1", type = "VACCINE", title = " 三联 ", recordDate = "2025-03-01", nextDueAt = "2025-04-01",
            productName = " 妙三多 ", originalDetails = """{"vet":"Li"}""", originalType = "VACCINE", originalRecordDate = "2025-02-28T18:00:00Z",
        ).payload()
        assertEquals("三联", payload.getString("title"))
        // Same Shanghai day as the original: the stored instant is kept; a new day becomes noon.
        assertEquals("2025-02-28T18:00:00Z", payload.getString("recordDate"))
        assertEquals("2025-04-01T12:00+08:00", payload.getString("nextDueAt"))
        // details merges the original JSON with the trimmed product name and a batch number that
        // is empty when not given.
        assertEquals("""{"vet":"Li","productName":"妙三多","batchNo":""}""", payload.getJSONObject("details").toString())
        assertFalse(payload.has("petId"))
    }

    @Test
    fun financeDraft() {
        val categories = listOf(FinanceCategory("c1", "医疗", "", "EXPENSE"))
        // Category c1 is an EXPENSE category used by an INCOME draft. The amount has three
        // decimals, the date is in the future and the description has 201 characters.
        val bad = FinanceDraft(type = "INCOME", categoryId = "c1", amount = "1.234", transactionDate = "2999-01-01", description = "x".repeat(201))
        assertEquals(setOf("category", "amount", "transactionDate", "description"), bad.validate(categories).keys)
        val good = FinanceDraft(categoryId = "c1", amount = " 12.5 ", transactionDate = "2025-03-01", description = "  ")
        assertTrue(good.validate(categories).isEmpty())
        val payload = good.payload()
        // The amount is trimmed and sent with two decimals, so 12.5 becomes 12.50. A bare date
        // becomes noon at +08:00.
        assertEquals("12.50", payload.getString("amount"))
        assertEquals("2025-03-01T12:00+08:00", payload.getString("transactionDate"))
        // A blank description is sent as null, as is the missing pet.
        assertTrue(payload.isNull("description") && payload.isNull("petId"))
        // 04:00Z is noon on the same day at +08:00, so the original instant is sent instead.
        assertEquals("2025-03-01T04:00:00Z", good.copy(originalDate = "2025-03-01T04:00:00Z").payload().getString("transactionDate"))
    }

    @Test
    fun foodDraft() {
        val now = OffsetDateTime.parse("2025-03-01T08:00+08:00")
        // Flagged: no pet, three decimals, kg as the unit, and a feeding time two minutes after
        // now.
        val bad = FoodDraft(amount = "12.345", unit = "kg", fedAt = "2025-03-01T08:02+08:00")
        assertEquals(setOf("petId", "amount", "unit", "fedAt"), bad.validate(now).keys)
        val good = FoodDraft(petId = "p1", name = "  ", amount = "", fedAt = "2025-03-01T08:05+08:00", note = " 吃光 ")
        // The same time passes when now is 5 minutes later, so a time equal to now is allowed.
        assertTrue(good.validate(now.plusMinutes(5)).isEmpty())
        val payload = good.payload()
        // A blank name and an empty amount go out as null, and the unit is null as well.
        assertTrue(payload.isNull("name") && payload.isNull("amount") && payload.isNull("unit"))
        assertEquals("吃光", payload.getString("note"))
        // withTime and withDate each replace one part of fedAt and keep the other part and the
        // offset.
        assertEquals("2025-03-01T18:30+08:00", good.withTime("18:30").fedAt)
        assertEquals("2025-02-27T08:05+08:00", good.withDate("2025-02-27").fedAt)
    }

    @Test
    fun careDraft() {
        assertEquals(setOf("title", "dueDate"), CareDraft(title = " ", repeatFreq = "DAILY").validate().keys)
        val repeating = CareDraft(
            title = " 喂药 ", description = "null", petId = "p1", assigneeId = "u1",
            dueDate = "2025-03-01", dueTime = "08:30", repeatFreq = "DAILY",
        ).payload()
        // The text null in description is sent as JSON null, and so is assigneeId. The due date
        // and time go out as plain 'date time' text with no offset, and no repeatFreq key is sent.
        assertEquals(
            """{"title":"喂药","description":null,"petId":"p1","assigneeId":null,"dueAt":"2025-03-01 08:30"}""",
            repeating.toString(),
        )
        // Without a repeat, the trimmed assignee is kept, and a missing due date gives a null
        // dueAt.
        val once = CareDraft(title = "遛狗", assigneeId = " u1 ").payload()
        assertEquals("u1", once.getString("assigneeId"))
        assertTrue(once.isNull("dueAt"))
    }
}
