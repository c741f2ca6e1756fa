package com.talnolin.app

import com.talnolin.app.data.CareDraft
import com.talnolin.app.data.reminderZone
import java.io.File
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Care tasks as a signed-in user handles them from 未来照护. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CareThroughAppTest {
    // A fresh account with the cat 团子, signed in when the app restores its session.
    private val h = ModelHarness()
    private val today = LocalDate.now(reminderZone)
    private val app = Robolectric.buildActivity(MainActivity::class.java)

    private val screen by lazy { Screen { app.setup().get() } }

    // The app's work must end with its test: the session token is shared by every api instance.
    // Idling runs what the teardown posts, which would otherwise be lost with the looper's queue.
    @After
    fun close() {
        app.pause().stop().destroy()
        screen.idle()
        h.close()
    }

    private fun futureCare(): Screen = screen.apply {
        click("未来照护")
        await("照护任务")
    }

    @Test
    fun taskIsCreatedFromTheAddButtonEditedAndDeleted() {
        val screen = futureCare()
        screen.click("新增任务")
        screen.await("事项标题")
        screen.click("保存")
        screen.await("请检查表单中标出的内容")

        screen.type("事项标题", "喂药")
        screen.click("团子")
        screen.click("保存")
        screen.await("未安排日期")
        screen.await("喂药")

        screen.click("喂药")
        screen.await("编辑照护任务")
        screen.type("事项标题", "喂驱虫药")
        screen.click("保存")
        screen.await("编辑照护任务", gone = true)
        screen.await("喂驱虫药")
        assertEquals(h.pet.id, h.call { h.api.careTasks("", "", false, 1) }.items.single().petId)

        screen.click("喂驱虫药")
        screen.click("删除")
        screen.await("确定要删除该任务吗？")
        screen.click("确认")
        screen.await("没有待完成的照护任务")
        assertEquals(0, h.call { h.api.careTasks("", "", false, 1) }.total)
    }

    @Test
    fun oneOffTaskTurnsIntoARepeatingReminder() {
        val task = h.call { h.api.saveCareTask(CareDraft(title = "梳毛", petId = h.pet.id, dueDate = today.plusDays(1).toString())) }
        val screen = futureCare()
        screen.click("梳毛")
        screen.await("编辑照护任务")
        screen.click("重复规则")
        screen.click("每天")
        screen.click("确定")
        screen.click("保存")
        screen.await("确认替换吗？")
        screen.click("确定")
        screen.await("没有待完成的照护任务")
        val reminder = h.call { h.api.reminders("all") }.items.single()
        assertEquals("梳毛" to "DAILY", reminder.title to reminder.repeatFreq)
        // The conversion bookkeeping is finished, not left pending.
        assertNull(h.api.conversionState(task.id, h.api.verifiedIdentity()!!))
    }

    @Test
    fun futureCareReadsEveryPageAndShowsMoreDays() {
        // One task a day for 51 days: more than one page of 50, 14 days shown at a time.
        h.call {
            repeat(51) { day ->
                h.api.saveCareTask(CareDraft(title = "喂药$day", petId = h.pet.id, dueDate = today.plusDays(day.toLong()).toString()))
            }
        }
        val screen = futureCare()
        screen.await("喂药13")
        assertFalse(screen.has("喂药14"))
        screen.shot(File("target/screens/care.png"))
        repeat(3) { screen.click("加载更多") }
        screen.await("喂药50")
        assertFalse(screen.has("加载更多"))
    }
}
