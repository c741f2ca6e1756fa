/*
 * Checks ReminderModel's date filter and weekly repeat rule against the harness's API, without
 * drawing any screen. Each test first stores reminders through h.call, then drives the model and
 * calls h.settle before reading model.records, model.detail or model.errors. The repeat test
 * builds its draft with the same helpers the repeat dialog uses: a RepeatRuleEdit is switched with
 * repeatRuleFrequencyEdit and confirmed with finishRepeatRuleEdit. It then checks the saved rule
 * through repeatRulePreviewLines.
 */
package com.talnolin.app

import com.talnolin.app.data.ReminderDraft
import com.talnolin.app.data.reminderZone
import com.talnolin.app.data.repeatRulePreviewLines
import com.talnolin.app.ui.RepeatRuleEdit
import com.talnolin.app.ui.finishRepeatRuleEdit
import com.talnolin.app.ui.repeatIntervalValue
import com.talnolin.app.ui.repeatRuleFrequencyEdit
import com.talnolin.app.ui.stepRepeatInterval
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReminderListAndRepeatTest {
    private val h = ModelHarness()
    private val model = ReminderModel(h.api, h.scope, { true }, h.navigate, h.changed, h.calendar)
    /**
     * The date comes from reminderZone rather than the JVM default, so the dates sent and the
     * dates expected are computed in the same zone.
     */
    private val today = LocalDate.now(reminderZone)

    @After
    fun close() = h.close()

    /**
     * The !! fails the test if no list has loaded yet, so it is only read after h.settle.
     */
    private fun titles() = model.records!!.map { it.title }

    // The filter chips, the pet filter and the detail are driven through the app in
    // RemindersThroughAppTest; the date goes with the "all" filter only.
    @Test
    fun theDateFilterAppliesUnderAll() {
        h.call {
            // The reminder due today is stored first, and both list assertions expect its title
            // ahead of the one due three days later.
            h.api.saveReminder(ReminderDraft(title = "喂药", petId = h.pet.id, date = today.toString(), time = "23:59"))
            h.api.saveReminder(ReminderDraft(title = "洗澡", date = today.plusDays(3).toString()))
        }
        model.open()
        model.selectDate(today.plusDays(3).toString())
        h.settle()
        // A date is selected, yet both titles still show: the date has no effect under the filter
        // the model opens with.
        assertEquals(listOf("喂药", "洗澡"), titles())
        model.selectFilter("all")
        h.settle()
        // Under "all", the selected date keeps only the reminder due today+3.
        assertEquals(listOf("洗澡"), titles())
        model.clearDate()
        h.settle()
        assertEquals(listOf("喂药", "洗澡"), titles())
    }

    @Test
    fun weeklyReminderOnTwoWeekdaysWithAnEndDateIsSavedAndEdited() {
        // TemporalAdjusters.next never returns the same day, so Monday is always in the future,
        // even when today is a Monday.
        val monday = today.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
        // End date = Monday+8 (the Tuesday after). The occurrences Monday, Thursday (+3) and
        // Monday (+7) fit, and the Thursday at +10 is cut.
        val end = monday.plusDays(8).toString()
        h.call { model.prepareCreation("reminders") }
        val start = model.draft.copy(title = "遛狗", petId = h.pet.id, date = monday.toString(), time = "08:00", repeatUntil = end)
        // What the repeat dialog hands back after switching to weekly and choosing the days.
        fun choose(weekdays: Set<Int>) {
            // The edit is rebuilt from start on every call, so a second choose replaces the
            // weekdays rather than adding to them.
            val edit = RepeatRuleEdit(start.repeatFreq, repeatIntervalValue(start.repeatInterval), start.repeatWeekdays)
            val confirmed = finishRepeatRuleEdit(true, repeatRuleFrequencyEdit(edit, "WEEKLY", weekdays))!!
            model.change(start.copy(repeatFreq = confirmed.frequency, repeatInterval = confirmed.interval.toString(), repeatWeekdays = confirmed.weekdays))
        }
        // The first date must fall on one of the chosen days.
        choose(setOf(2, 4))
        model.save()
        // Weekday 1 is Monday here: {2, 4} leaves out the first date's Monday, so save is refused
        // under repeatWeekdayMismatch.
        assertEquals("首次提醒日期是周一，不在所选提醒日里，请调整日期或勾上「一」", model.errors["repeatWeekdayMismatch"])

        choose(setOf(1, 4))
        model.save()
        h.settle()
        assertTrue(model.message.startsWith("提醒已保存"))
        val saved = model.detail!!
        // Weekdays and end date are compared as one pair, so a failure shows both.
        assertEquals(listOf(1, 4) to end, saved.repeatWeekdays to saved.repeatUntil)
        // The form's preview: Thursday comes next, and the end date cuts the dates after it.
        val preview = repeatRulePreviewLines(saved.repeatFreq, saved.repeatInterval, saved.repeatWeekdays, saved.dueAt, saved.repeatUntil, today)
        assertEquals("每周一、四", preview.template)
        // next is the full ISO date of Monday+3, while following below uses MM-dd for Monday+7.
        assertEquals("${monday.plusDays(3)}（周四）", preview.next)
        assertEquals("${monday.plusDays(7).format(DateTimeFormatter.ofPattern("MM-dd"))}（周一）", preview.following)

        model.edit()
        assertEquals(setOf(1, 4), model.draft.repeatWeekdays)
        // stepRepeatInterval(…, 1) moves the saved interval one step up: 1 becomes 2.
        model.change(model.draft.copy(repeatInterval = stepRepeatInterval(repeatIntervalValue(model.draft.repeatInterval), 1).toString()))
        model.save()
        h.settle()
        // The list is the interval followed by the weekdays, so [2, 1, 4] is every 2 weeks on
        // Monday and Thursday.
        assertEquals(listOf(2, 1, 4), model.detail!!.let { listOf(it.repeatInterval) + it.repeatWeekdays })
        assertEquals("reminderDetail", h.routes.last())
    }
}
