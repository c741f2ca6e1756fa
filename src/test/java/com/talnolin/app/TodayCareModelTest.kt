/*
 * Checks TodayCareModel on a feeding reminder due now: completing it opens the quick food log for
 * its pet. The log entry is first refused for a bad amount, then saved. A second completion of the
 * same reminder gives no error. Calls go to the harness API, and h.until waits on the model's busy
 * flags.
 */
package com.talnolin.app

import com.talnolin.app.data.ReminderDraft
import com.talnolin.app.data.reminderZone
import java.time.LocalDate
import java.time.LocalTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodayCareModelTest {
    private val h = ModelHarness()
    private val model = TodayCareModel(h.api, h.scope, { true }, h.navigate, h.changed, h.calendar)

    @After
    fun close() = h.close()

    // The timeline's tasks by day and unscheduled show through the app in CareThroughAppTest.
    @Test
    fun feedingReminderIsCompletedWithQuickFoodLog() {
        val today = LocalDate.now(reminderZone)
        val feeding = h.call {
            // The due time is the current minute, with seconds and nanos cut, so the reminder
            // falls on today's timeline.
            h.api.saveReminder(ReminderDraft(title = "晚饭", type = "FEEDING", petId = h.pet.id, date = today.toString(), time = LocalTime.now(reminderZone).withSecond(0).withNano(0).toString()))
        }
        model.open()
        h.until { model.tasks != null && !model.busy }

        // complete marks the id as busy until the call ends, hence the wait on busyIds.
        model.complete(feeding)
        h.until { feeding.id !in model.busyIds }
        assertEquals("喂食已打卡", model.message)
        assertEquals(h.pet.id, model.quickPetId)
        // An amount of -5 is refused with quickError.
        model.saveQuickFood("主粮", "-5", "g", "")
        assertEquals("份量须为0～999999.99，最多两位小数", model.quickError)
        model.saveQuickFood("主粮", "50", "g", "")
        h.until { !model.quickSaving }
        assertEquals("饮食记录已保存", model.message)
        // A successful save clears quickPetId.
        assertNull(model.quickPetId)
        assertEquals(1, h.call { h.api.foodRecords(h.pet.id, "", "", 1) }.total)

        // A second tap on a reminder already completed elsewhere answers 409: no error, a reload.
        model.complete(feeding)
        h.until { feeding.id !in model.busyIds && !model.busy }
        assertEquals("", model.error)
    }
}
