package com.talnolin.app

import com.talnolin.app.data.CareDraft
import com.talnolin.app.data.TalnoLinApi
import java.net.ServerSocket
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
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

    // No screen completes, reopens or cancels a task (the app has no care task list), so these
    // jobs are checked on the model; creating, editing and deleting run through the app in
    // CareThroughAppTest.
    @Test
    fun taskIsCompletedReopenedAndCancelled() {
        model.open()
        h.settle()
        create("喂驱虫药")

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
    }

    @Test
    fun formsOpenedOfflineShowAnErrorAndNoForm() {
        val task = h.call { h.api.saveCareTask(CareDraft(petId = h.pet.id, title = "洗澡", dueDate = LocalDate.now().plusDays(1).toString())) }
        // A port nothing listens on: every request is refused as it is offline.
        val port = ServerSocket(0).use { it.localPort }
        val offlineApi = TalnoLinApi(h.context, "http://127.0.0.1:$port")
        for (start in listOf<CareModel.() -> Unit>({ newTask(h.pet.id) }, { editFromTimeline(task, "todayCare") })) {
            // The app's permission check reads the profile from the backend.
            val offline = CareModel(offlineApi, h.scope, { offlineApi.me(); true }, h.navigate, h.changed, h.calendar)
            offline.start()
            h.settle()
            assertEquals("操作失败，请稍后重试", offline.error)
        }
        assertEquals(emptyList<String>(), h.routes)
    }
}
