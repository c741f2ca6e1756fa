/*
 * Feeds hand-written JSON into each model's fromJson or parse function and checks how gaps are
 * filled. Across these tests, JSON null and missing fields become empty strings, null numbers,
 * defaults or zero. The texts 'null' and 'undefined' read as empty, weekdays are filtered and
 * sorted, times are moved to +08:00 and amounts are read as BigDecimal. The only parse expected to
 * throw is the join request one, when the applicant is missing.
 */
package com.talnolin.app.data

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The parsers read the response shapes of ../shared/endpoints.md §4, one test a model family. */
class ModelParsersTest {
    /**
     * Shared pet whose birthday and weight are JSON null.
     */
    private val pet = JSONObject("""{"id":"p1","name":"Mimi","species":"CAT","birthday":null,"weight":null,"sterilized":true}""")

    @Test
    fun petDetailAndTimeline() {
        val detail = PetDetail.fromJson(JSONObject().put("pet", pet).put("overview", JSONObject(
            """{"latestWeight":{"weight":4.2,"recordedAt":"2025-03-01"},"nextVaccine":{"title":"三联","dueAt":"2025-04-01","isOverdue":true},"counts":{"healthRecords":3}}""",
        )))
        // A null birthday reads as an empty string, while a null weight stays null.
        assertEquals("", detail.pet.birthday)
        assertNull(detail.pet.weight)
        assertTrue(detail.pet.sterilized)
        assertEquals(WeightSummary(4.2, "2025-03-01"), detail.latestWeight)
        assertEquals(ReminderSummary("三联", "2025-04-01", true), detail.nextVaccine)
        // The missing nextDeworming is null, and pendingCount, absent from counts, reads 0.
        assertNull(detail.nextDeworming)
        assertEquals(3 to 0, detail.healthCount to detail.pendingCount)

        val timeline = PetTimeline.fromJson(JSONObject().put("pet", pet)
            .put("summary", JSONObject("""{"latestWeight":4.2,"firstWeight":null,"weightCount":2}"""))
            .put("events", JSONArray("""[{"id":"e1","kind":"HEALTH","data":{"weight":null,"photos":[{"id":"u1","url":"/api/v1/uploads/u1","note":null}]}}]""")))
        // Summary values are nullable numbers: 4.2, null, and a weightCount of 2.
        assertEquals(4.2, timeline.summary.latestWeight!!, 0.0)
        assertNull(timeline.summary.firstWeight)
        assertEquals(2, timeline.summary.weightCount)
        assertNull(timeline.events.single().weight)
        // The photo's null note becomes empty, and the fourth field, absent from the JSON, is
        // empty too.
        assertEquals(TimelinePhoto("u1", "/api/v1/uploads/u1", "", ""), timeline.events.single().photos.single())
    }

    @Test
    fun healthRecordWithAttachments() {
        val record = HealthRecord.fromJson(JSONObject(
            """{"id":"h1","type":"VACCINE","details":{"productName":"X"},"nextDueAt":null,"creator":{"nickname":"妈妈"},
            "attachments":[{"id":"a1","fileName":"x.jpg","url":"/api/v1/uploads/a1","mimeType":"image/jpeg","note":null},
            {"id":"a2","fileName":"r.pdf","mimeType":"application/pdf","note":"化验"}]}""",
        ))
        // The image mimeType sets the flag to true. The PDF has no url, so it gets an empty one
        // and false.
        assertEquals(
            listOf(HealthAttachment("a1", "x.jpg", "/api/v1/uploads/a1", true, ""), HealthAttachment("a2", "r.pdf", "", false, "化验")),
            record.attachments,
        )
        // A null nextDueAt becomes empty, creator is reduced to its nickname, and details is kept
        // as JSON text.
        assertEquals("", record.nextDueAt)
        assertEquals("妈妈", record.creator)
        assertEquals("X", JSONObject(record.details).getString("productName"))
    }

    @Test
    fun reminderDefaultsAndWeekdays() {
        val reminder = Reminder.fromJson(JSONObject(
            """{"id":"r1","dueAt":"2000-01-01T09:00+08:00","repeatFreq":"WEEKLY","status":"PENDING","completedAt":null,"repeatWeekdays":[3,9,7]}""",
        ))
        // The missing repeatInterval and reminderDays default to 1 and 3.
        assertEquals(1 to 3, reminder.repeatInterval to reminder.reminderDays)
        // 9 is dropped and the rest sorted.
        assertEquals(listOf(3, 7), reminder.repeatWeekdays)
        assertEquals("", reminder.completedAt)
        // A due time far in the past is overdue.
        assertTrue(reminder.overdue)
    }

    @Test
    fun careTaskAndMemberCleanText() {
        val task = CareTask.fromJson(JSONObject(
            """{"id":"t1","title":" 喂药 ","description":"undefined","assignee":{"id":"u1","nickname":"爸爸"},"dueAt":null,"status":""}""",
        ))
        // The title is trimmed, the text undefined reads empty, the assignee splits into id and
        // nickname, a null dueAt is empty, and an empty status becomes PENDING.
        assertEquals(CareTask("t1", "喂药", "", "", "", "u1", "爸爸", "", "PENDING", false), task)
        // userId fills the id, and an avatar of the text null reads empty.
        assertEquals(CareMember("u1", "爸爸", ""), CareMember.fromJson(JSONObject("""{"userId":"u1","nickname":"爸爸","avatar":"null"}""")))
    }

    @Test
    fun foodRecordInShanghaiTime() {
        val food = FoodRecord.fromJson(JSONObject(
            """{"id":"f1","foodType":"MAIN","amount":null,"unit":"g","fedAt":"2025-02-28T16:30:00Z","creator":{"nickname":"妈妈"}}""",
        ))
        assertNull(food.amount)
        // 16:30Z is 00:30 on the next day at +08:00, so the record is keyed to that day.
        assertEquals("2025-03-01" to "00:30", food.dateKey to food.timeText)
        assertEquals("妈妈", food.creatorName)
    }

    @Test
    fun financeRecordMonthlyAndYearly() {
        val record = FinanceRecord.fromJson(JSONObject(
            """{"id":"m1","type":"EXPENSE","amount":"12.50","petId":null,"category":{"id":"c1","name":"医疗","type":"EXPENSE","isSystem":true}}""",
        ))
        // The string amount is read exactly as BigDecimal 12.50, and a null petId becomes empty.
        assertEquals(BigDecimal("12.50"), record.amount)
        assertEquals("", record.petId)
        // The nested category keeps isSystem true.
        assertEquals(FinanceCategory("c1", "医疗", "", "EXPENSE", true), record.category)

        val monthly = FinanceMonthly.fromJson(JSONObject(
            """{"month":"2025-03","totalExpense":"30.00","totalIncome":100,"categories":[{"categoryId":"c1","amount":"30"},{"id":"c2","amount":"x"}]}""",
        ))
        // A category's id is read from categoryId or from id.
        assertEquals(listOf("c1", "c2"), monthly.categories.map { it.id })
        // An amount that is not a number reads as zero.
        assertEquals(BigDecimal.ZERO, monthly.categories[1].amount)
        // balance is income minus expense: 100 - 30.00 = 70.00.
        assertEquals(BigDecimal("70.00"), monthly.balance)

        val yearly = FinanceYearly.fromJson(JSONObject("""{"year":2025,"totalIncome":"2","months":[{"month":"2025-01","expense":"1.5","count":3}]}"""))
        // A month without income reads zero for it, and the expense keeps its written scale of
        // 1.5.
        assertEquals(FinanceMonthTotal("2025-01", BigDecimal("1.5"), BigDecimal.ZERO, 3), yearly.months.single())
        assertEquals(BigDecimal("2"), yearly.income)
    }

    @Test
    fun joinRequestsMapPublicIdsAndFailOnMalformedRow() {
        val rows = JSONArray(
            """[{"id":"j1","status":"APPROVED","applicant":{"publicId":"u2","nickname":"小李"},"sourceFamily":{"publicId":"f2","name":"李家"},
            "targetFamily":{"publicId":"f1","name":"王家"},"expiresAt":"2025-03-08","requiresSourceApproval":true,
            "pets":[{"id":"p9","name":"Wang","decision":"APPROVE","reason":null}],"memberReason":null}]""",
        )
        val request = parseJoinRequests(rows).single()
        // Applicant, source and target are each read from publicId and name.
        assertEquals(
            listOf("u2", "小李", "f2", "李家", "f1", "王家"),
            listOf(request.applicantId, request.applicantName, request.sourceId, request.sourceName, request.targetId, request.targetName),
        )
        // The row's decision APPROVE is kept, a field absent from the row reads PENDING, and the
        // null reason becomes empty.
        assertEquals(JoinPet("p9", "Wang", "APPROVE", "PENDING", ""), request.pets.single())
        // The source family has not approved the pet yet.
        assertFalse(request.canConfirm)
        // Without applicant the whole parse throws JSONException instead of skipping the row.
        rows.getJSONObject(0).remove("applicant")
        assertThrows(JSONException::class.java) { parseJoinRequests(rows) }
    }

    @Test
    fun notificationsAndStorage() {
        // A null readAt means unread, and a timestamp means read.
        assertTrue(AppNotification.fromJson(JSONObject("""{"id":"n1","readAt":null}""")).unread)
        assertFalse(AppNotification.fromJson(JSONObject("""{"id":"n2","readAt":"2025-03-01T08:00+08:00"}""")).unread)
        val storage = StorageSummary.fromJson(JSONObject("""{"totalCount":2,"totalBytes":4096,"byType":[{"type":"pet_avatar","count":2,"bytes":4096}]}"""))
        // byType entries keep their type, count and bytes alongside the totals.
        assertEquals(StorageSummary(2, 4096, listOf(StorageTypeCount("pet_avatar", 2, 4096))), storage)
    }
}
