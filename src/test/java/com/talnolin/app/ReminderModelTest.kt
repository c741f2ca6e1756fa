package com.talnolin.app

import com.talnolin.app.data.reminderTime
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReminderModelTest {
    private val h = ModelHarness()
    private val model = ReminderModel(h.api, h.scope, { true }, h.navigate, h.changed, h.calendar)
    private val tomorrow = LocalDate.now().plusDays(1).toString()

    @After
    fun close() = h.close()

    private fun create(title: String, type: String, repeatFreq: String) {
        h.call { model.prepareCreation("reminders") }
        model.change(model.draft.copy(title = title, type = type, petId = h.pet.id, date = tomorrow, repeatFreq = repeatFreq))
        model.save()
        h.settle()
    }

    @Test
    fun reminderIsSavedCompletedReopenedPostponedAndDeleted() {
        h.call { model.prepareCreation("reminders") }
        assertEquals("reminderForm", h.routes.last())
        model.save()
        assertEquals("请填写1～150个字符的标题", model.errors["title"])

        create("驱虫", "DEWORMING", "DAILY")
        assertTrue(model.message.startsWith("提醒已保存"))
        val saved = model.detail!!
        assertEquals("$tomorrow 09:00", reminderTime(saved.dueAt))

        // Completing a repeating reminder brings the next one.
        model.completeOrReopen()
        h.settle()
        assertEquals("COMPLETED", model.detail!!.status)
        assertEquals("已完成，下次提醒：${LocalDate.parse(tomorrow).plusDays(1)} 09:00", model.message)
        model.completeOrReopen()
        h.settle()
        assertEquals("已重新开启提醒", model.message)
        assertEquals("PENDING", model.detail!!.status)

        // Only 1, 3 and 7 days are offered; 2 is ignored.
        model.postpone(2)
        listOf(1, 3, 7).forEach {
            model.postpone(it)
            h.settle()
            assertEquals("已延后 $it 天", model.message)
        }
        val moved = OffsetDateTime.parse(model.detail!!.dueAt)
        assertEquals(11, ChronoUnit.DAYS.between(OffsetDateTime.parse(saved.dueAt), moved))

        model.remove()
        h.settle()
        assertEquals("提醒已删除", model.message)
        assertNull(model.detail)
        assertEquals("reminders", h.routes.last())
        assertTrue(h.call { h.api.reminders("all") }.items.isEmpty())
    }

    @Test
    fun feedingReminderCompletedFromListOffersQuickFoodLog() {
        create("早饭", "FEEDING", "NONE")
        model.completeFromList(model.detail!!)
        h.settle()
        assertEquals("已完成这条提醒", model.message)
        assertEquals(h.pet.id, model.feedingQuickLogState.foodPromptPetId)

        model.saveQuickFood("鸡肉冻干", "20", "g", "")
        h.settle()
        assertEquals("饮食记录已保存", model.message)
        assertNull(model.feedingQuickLogState.foodPromptPetId)
        val food = h.call { h.api.foodRecords(h.pet.id, "", "", 1) }.items.single()
        assertEquals("鸡肉冻干", food.name)
    }
}
