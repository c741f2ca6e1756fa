package com.talnolin.app

import com.talnolin.app.data.PASSWORD
import com.talnolin.app.data.PetDraft
import com.talnolin.app.data.TalnoLinApi
import com.talnolin.app.data.newPhone
import com.talnolin.stubs.Host
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The bell panel and the notifications page through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class NotificationsThroughAppTest {
    /**
     * 小李 joins 小王's family and is approved; 小王 then hands 咪咪 and 球球 to 小李's own family,
     * where 小李 deletes 球球 before going back to 小王's family. Three notifications wait.
     */
    @Before
    fun staged() {
        val api = TalnoLinApi(RuntimeEnvironment.getApplication(), Host.setUp().baseUrl())
        runBlocking {
            val applicant = newPhone().also { api.register(it, PASSWORD, "小李", "") }
            val own = api.me().getJSONObject("family").getString("id")
            val owner = newPhone().also { api.register(it, PASSWORD, "小王", "") }
            val kept = api.save(PetDraft(name = "咪咪"))
            val gone = api.save(PetDraft(name = "球球"))
            val code = api.currentFamily().getString("inviteCode")
            api.login(applicant, PASSWORD)
            api.joinFamily(code)
            val request = api.familyRequests().single()
            api.login(owner, PASSWORD)
            api.reviewFamilyRequest(request.id, "APPROVE", emptyMap())
            api.transferPet(kept.id, applicant, own)
            api.transferPet(gone.id, applicant, own)
            api.login(applicant, PASSWORD)
            api.deletePet(gone.id)
            api.switchFamily(request.targetId)
        }
    }

    @Test
    fun readOneReadAllAndOpenAPetInItsFamily() {
        val screen = Screen()
        screen.await("你好，小李", 60_000)
        screen.click("通知")
        // Read and opened where it belongs: the join request on the account page.
        screen.click("入家申请已通过")
        screen.await("确认加入")
        screen.click("Close sheet")
        screen.click("首页")
        screen.click("通知")
        screen.await("已读消息（1）")
        screen.click("查看全部通知")
        screen.await("全部已读")
        screen.click("全部已读")
        screen.await("已读消息（3）")
        screen.click("已读消息（3）")
        screen.shot(File("target/screens/notifications.png"))
        // 咪咪 lives in 小李's own family now: the app switches there to show it.
        screen.click("小王 把 咪咪 交给了你")
        screen.await("送回家")

        // A pet deleted since cannot be shown.
        screen.click("返回")
        screen.click("通知")
        screen.click("已读消息（3）")
        screen.click("小王 把 球球 交给了你")
        screen.await("宠物不存在或已被删除")
    }
}
