/*
 * Runs reminders end to end through Screen, from logging in to the detail page, against the stub
 * server that Host.setUp starts. Before each test a new account and a pet are created through
 * TalnoLinApi. Each test stores its reminders through the same API, then signs in on the login
 * screen and drives the UI by text and test tags. Results are read back from the screen, from
 * Robolectric's AlarmManager shadow, or from the API.
 */
package com.talnolin.app

import android.app.AlarmManager
import com.talnolin.app.data.PASSWORD
import com.talnolin.app.data.Pet
import com.talnolin.app.data.PetDraft
import com.talnolin.app.data.ReminderDraft
import com.talnolin.app.data.TalnoLinApi
import com.talnolin.app.data.registerNew
import com.talnolin.app.notify.ReminderNotifier
import com.talnolin.stubs.Host
import java.io.File
import java.time.DayOfWeek
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Reminders as a user keeps them, from the login screen on. */
@RunWith(RobolectricTestRunner::class)
class RemindersThroughAppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val today = HomeModelTesting.todayWithTimeLeft()
    private lateinit var api: TalnoLinApi
    private lateinit var phone: String
    private lateinit var pet: Pet

    @Before
    fun account() {
        // The client points at the stub server's base URL, so the registration, the pet and the
        // reminders all live there.
        api = TalnoLinApi(app, Host.setUp().baseUrl())
        runBlocking {
            // The account is registered before the pet is saved, since the pet is saved under the
            // session that registerNew opens.
            phone = api.registerNew()
            pet = api.save(PetDraft(name = "团子"))
        }
    }

    /** Signs out what the setup signed in, logs in on the login screen and waits for home. */
    private fun login(): Screen {
        runBlocking { api.logout() }
        val screen = Screen()
        screen.logIn(phone, PASSWORD)
        screen.await("日常提醒")
        return screen
    }

    private fun Screen.shows(vararg titles: String) {
        titles.forEach(::await)
        // Only the three fixed titles are checked for absence; any other title on screen goes
        // unchecked.
        listOf("喂药", "洗澡", "剪指甲").filter { it !in titles }.forEach { assertFalse(it, has(it)) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun loginSetsTheAlarmsAndTheListFiltersAndOpensADetail() {
        runBlocking {
            api.saveReminder(ReminderDraft(title = "喂药", petId = pet.id, date = today.toString(), time = "23:59", reminderDays = "0"))
            // Three days' notice before 09:00 four days out: the alarm is tomorrow at the earliest.
            api.saveReminder(ReminderDraft(title = "洗澡", date = today.plusDays(4).toString()))
            // The reminder is saved and then completed by the id that save returns, so it starts
            // out completed.
            api.completeReminder(api.saveReminder(ReminderDraft(title = "剪指甲", petId = pet.id, date = today.plusDays(1).toString())).id)
        }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val screen = login()
        // One alarm for each pending reminder, none for the completed one.
        HomeModelTesting.await("alarms set") {
            // Each scheduled alarm's PendingIntent is read back for its EXTRA_TITLE. Comparing
            // sets ignores the order in which alarms were set.
            alarms.scheduledAlarms.map { shadowOf(it.operation!!).savedIntent.getStringExtra(ReminderNotifier.EXTRA_TITLE) }.toSet() == setOf("喂药", "洗澡")
        }

        screen.click("日常提醒")
        screen.shows("喂药", "洗澡")
        // Real pixels need the NATIVE graphics mode set on this test.
        screen.shot(File("target/screens/reminders.png"))
        // Each entry is a filter's test tag and the titles it should show; shows also asserts that
        // the other titles are absent.
        mapOf("today" to listOf("喂药"), "upcoming" to listOf("洗澡"), "completed" to listOf("剪指甲"), "all" to listOf("喂药", "洗澡", "剪指甲"))
            .forEach { (filter, titles) ->
                screen.clickTag("reminder-filter-$filter")
                screen.shows(*titles.toTypedArray())
            }
        screen.click("选择宠物")
        screen.click("团子")
        // 洗澡 has no petId, so filtering by 团子 hides it.
        screen.shows("喂药", "剪指甲")

        screen.click("喂药")
        screen.await("提醒详情")
        screen.await("23:59")
    }

    @Test
    fun weeklyReminderFromTheCreationMenuIsCompletedReopenedPostponedAndDeleted() {
        // next() skips today, so the first date is a future Monday.
        val monday = today.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
        val screen = login()
        screen.click("添加记录")
        screen.click("添加提醒")
        // Saving without a title is refused with the field's message.
        screen.click("保存")
        // Save is refused while the title is empty, and the form stays open.
        screen.await("请填写1～150个字符的标题")
        screen.type("提醒标题", "遛狗")
        screen.type("到期日期", monday.toString())
        // In the repeat dialog: weekly (the next row of the wheel after daily), Monday and Thursday.
        screen.click("重复规则")
        // Tapping the current value, 每天, opens the wheel so that 每周 can be picked.
        screen.click("每天")
        screen.click("每周")
        screen.clickTag("reminder-weekday-四")
        // Only Thursday is tapped, yet the summary already includes Monday.
        screen.await("每周一、四")
        screen.clickTag("reminder-repeat-confirm")
        screen.type("结束日期", monday.plusDays(8).toString())
        // A new reminder's save returns to where the menu was opened.
        screen.click("保存")
        // The form is gone once its 重复规则 row no longer shows.
        screen.await("重复规则", gone = true)
        screen.click("日常提醒")
        screen.click("遛狗")
        screen.await("每周一、四")
        screen.await(monday.plusDays(8).toString())

        // Completing brings the next date, Thursday.
        screen.click("完成")
        // No time was typed, so the reminder is due at 09:00; completing moves it to the next
        // chosen day, Monday+3.
        screen.await("已完成，下次提醒：${monday.plusDays(3)} 09:00")
        screen.click("重新开启")
        screen.await("已重新开启提醒")
        screen.click("延后 1 天")
        screen.await("已延后 1 天")
        // The new date is Monday+1, one day after the first date, so reopening brought the
        // reminder back to Monday before it was postponed.
        screen.await("${monday.plusDays(1)} 09:00")

        screen.click("删除提醒")
        screen.click("继续")
        // Deleting takes three taps: the button, 继续 and 确认移除.
        screen.click("确认移除")
        screen.await("提醒已删除")
        // The server's "all" list is empty, so the delete reached the API and did not just leave
        // the screen.
        assertEquals(emptyList<String>(), runBlocking { api.reminders("all").items.map { it.title } })
    }

    @Test
    fun completingAFeedingReminderFromTheListOffersAQuickFoodLog() {
        // A FEEDING reminder with a pet is what brings up the quick food log when it is completed.
        runBlocking { api.saveReminder(ReminderDraft(title = "早饭", type = "FEEDING", petId = pet.id, date = today.plusDays(1).toString())) }
        val screen = login()
        screen.click("日常提醒")
        screen.click("完成提醒")
        screen.await("记录这次喂食")
        screen.click("零食")
        screen.type("食物名称", "鸡肉冻干")
        screen.type("份量", "20")
        screen.click("保存")
        screen.await("饮食记录已保存")
        // single() fails unless exactly one food record exists for the pet.
        val record = runBlocking { api.foodRecords(pet.id, "", "", 1) }.items.single()
        // The 零食 choice is stored as the food type SNACK.
        assertEquals(listOf("鸡肉冻干", "SNACK"), listOf(record.name, record.foodType))
    }
}
