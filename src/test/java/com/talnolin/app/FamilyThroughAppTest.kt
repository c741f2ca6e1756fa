/*
 * Plays two accounts through MainActivity: the owner rotates the family invite code, the applicant
 * is refused the old code, applies with the new one and brings a pet, the owner accepts and the
 * applicant confirms. The applicant then filters the family feed and switches back to their own
 * family. Accounts are swapped by logging out through settings and signing in again.
 */
package com.talnolin.app

import com.talnolin.app.data.PASSWORD
import com.talnolin.app.data.PetDraft
import com.talnolin.app.data.TalnoLinApi
import com.talnolin.app.data.newPhone
import com.talnolin.stubs.Host
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The family card, join requests, switching and the activity feed, driven from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FamilyThroughAppTest {
    @Before
    fun startBackend() {
        Host.setUp()
    }

    /**
     * Logs out through settings and signs in as the given phone, ending on the account tab.
     */
    private fun Screen.switchTo(phone: String) {
        click("设置")
        click("退出登录")
        click("退出")
        signIn(phone)
    }

    private fun Screen.signIn(phone: String) {
        logIn(phone, PASSWORD)
        click("我的")
        // Waiting for 家庭邀请码 means the family card has loaded.
        await("家庭邀请码")
    }

    @Test
    fun aSecondAccountJoinsByCodeWithItsPetThenSwitchesAndFiltersTheFeed() {
        // 小李 has a pet; 小王 signs in first.
        val screen = Screen().apply { signedOut() }
        val applicant = newPhone()
        val owner = newPhone()
        val api = TalnoLinApi(RuntimeEnvironment.getApplication())
        // The pet is saved right after 小李 registers, so 球球 belongs with that account before 小王
        // registers.
        runBlocking {
            api.register(applicant, PASSWORD, "小李", "")
            api.save(PetDraft(name = "球球", species = "DOG"))
            api.register(owner, PASSWORD, "小王", "")
        }
        screen.signIn(owner)
        // Reads the text right after the one containing 家庭邀请码, trimmed, as the current invite
        // code.
        fun code() = screen.texts().let { it[it.indexOfFirst { text -> "家庭邀请码" in text } + 1].trim() }
        val first = code()
        screen.click("换码")
        screen.click("更换")
        screen.await("邀请码已更新")
        val invite = code()
        // Rotation must yield a new code; the old one is tried next and must be refused.
        assertFalse(invite == first)

        screen.switchTo(applicant)
        screen.type("邀请码", first)
        screen.click("查看")
        screen.await("邀请码无效或已过期")
        screen.type("邀请码", invite)
        screen.click("查看")
        screen.await("小王的家 · 主人 小王 · 1 位成员")
        // Selecting 球球 brings the pet along with the application.
        screen.click("球球")
        screen.click("申请加入")
        screen.await("已提交申请，等待家庭审核")

        screen.switchTo(owner)
        screen.click("入家申请")
        screen.await("小李 → 小王的家")
        screen.click("接纳")
        screen.click("同意申请")
        screen.await("已处理该申请")

        screen.switchTo(applicant)
        screen.click("入家申请")
        screen.click("确认加入")
        screen.await("已加入新家庭")
        screen.click("Close sheet")
        screen.await("2 位成员")

        // The feed of 小王's family, narrowed to pets; a row opens its pet.
        screen.await("小李 加入了家庭")
        screen.click("全部类型")
        screen.click("宠物")
        screen.await("球球 来到了这个家")
        // The pet filter hides the join entry that the unfiltered feed showed.
        assertFalse(screen.has("小李 加入了家庭"))
        screen.click("球球 来到了这个家")
        screen.await("编辑档案")
        screen.click("返回")

        screen.click("小李的家")
        screen.await("已切换家庭")
        // 小李's own family is left with one member and no pets.
        screen.await("1 位成员 · 0 只宠物")
        screen.shot(File("target/screens/family.png"))
    }
}
