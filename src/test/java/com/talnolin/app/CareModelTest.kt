package com.talnolin.app

import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CareModelTest {
    private val h = ModelHarness()
    private val model = CareModel(h.api, h.scope, { true }, h.navigate, h.changed, h.calendar)

    @After
    fun close() = h.close()

    private fun task(title: String) = model.tasks.orEmpty().single { it.title == title }

    private fun create(title: String) {
        model.newTask(h.pet.id)
        h.settle()
        model.change(model.draft.copy(title = title, dueDate = LocalDate.now().plusDays(1).toString()))
        model.save()
        h.settle()
    }

    @Test
    fun taskIsCreatedEditedCompletedCancelledAndDeleted() {
        model.open()
        h.settle()
        model.newTask(h.pet.id)
        h.settle()
        assertEquals("careForm", h.routes.last())
        // An empty title never reaches the server.
        model.save()
        assertEquals("请填写任务标题", model.errors["title"])
        assertEquals("请检查表单中标出的内容", model.saveError)

        create("喂药")
        // Without calendar permission the message adds that only the in-app record was kept.
        assertTrue(model.message.startsWith("任务已保存。"))
        assertEquals("PENDING", task("喂药").status)

        model.edit(task("喂药"))
        model.change(model.draft.copy(title = "喂驱虫药"))
        model.save()
        h.settle()
        assertEquals(h.pet.id, task("喂驱虫药").petId)

        model.toggleComplete(task("喂驱虫药"))
        h.settle()
        assertEquals("任务已完成", model.message)
        assertEquals("COMPLETED", task("喂驱虫药").status)
        model.toggleComplete(task("喂驱虫药"))
        h.settle()
        assertEquals("任务已重新打开", model.message)

        model.cancelTask(task("喂驱虫药"))
        h.settle()
        assertEquals("CANCELLED", task("喂驱虫药").status)

        model.removeTask(task("喂驱虫药"))
        h.settle()
        assertEquals("任务已删除", model.message)
        assertTrue(model.tasks.orEmpty().isEmpty())
        assertEquals(6, h.changes)
    }

    @Test
    fun oneOffTaskTurnsIntoRepeatingReminder() {
        model.open()
        h.settle()
        create("梳毛")
        val original = task("梳毛")

        model.edit(original)
        model.change(model.draft.copy(repeatFreq = "DAILY"))
        model.save()
        // Replacing the task waits for the user to confirm.
        assertTrue(model.replacementConfirmationPending)
        model.confirmReplacementAndSave()
        h.settle()

        assertEquals("", model.saveError)
        assertTrue(model.message.startsWith("已改为周期任务，原任务已删除。"))
        assertTrue(model.tasks.orEmpty().isEmpty())
        val reminder = h.call { h.api.reminders("all") }.items.single()
        assertEquals("梳毛" to "DAILY", reminder.title to reminder.repeatFreq)
        // The conversion bookkeeping is finished, not left pending.
        assertNull(h.api.conversionState(original.id, h.api.verifiedIdentity()!!))
    }
}
