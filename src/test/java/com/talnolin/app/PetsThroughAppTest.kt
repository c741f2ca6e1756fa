/*
 * Drives pet screens from MainActivity. Each test registers accounts through TalnoLinApi before
 * Screen() starts the app in the session stored last. The tests create a pet with a picked and
 * cropped avatar, then edit and remove it; show a seeded pet's detail and record a weight;
 * transfer a pet by phone; and send a transferred pet home. petPage opens a pet from the bottom
 * bar and waits for its basic profile, and results are checked both on screen and through the api.
 */
package com.talnolin.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import com.talnolin.app.data.FoodDraft
import com.talnolin.app.data.HealthDraft
import com.talnolin.app.data.PASSWORD
import com.talnolin.app.data.PetDraft
import com.talnolin.app.data.TalnoLinApi
import com.talnolin.app.data.registerNew
import com.talnolin.stubs.Host
import com.talnolin.stubs.PickedPhotos
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Pets driven from MainActivity: list, the "+" form with an avatar, detail and its actions. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PetsThroughAppTest {
    @Before
    fun startBackend() {
        Host.setUp()
    }

    /** A new account through the API; the app starts in the session stored last. */
    private fun account(nickname: String): Pair<TalnoLinApi, String> {
        // Returns the api together with registerNew's result, which transferAPetByPhone types in
        // as the recipient's phone.
        val api = TalnoLinApi(RuntimeEnvironment.getApplication())
        return api to runBlocking { api.registerNew(nickname) }
    }

    private fun petPage(pet: String): Screen = Screen().apply {
        click("宠物")
        click(pet)
        await("基本资料")
    }

    @Test
    fun createWithACroppedAvatarFromThePlusEditAndDelete() {
        val (api) = account("小主")
        val screen = Screen()
        screen.click("宠物")
        screen.await("还没有宠物档案")
        // One add button: the shell's.
        assertEquals(1, screen.texts().count { it.trim() == "添加宠物" })
        screen.click("添加宠物")
        screen.await("名字 *")
        screen.click("保存")
        // Saving without a name is refused first.
        screen.await("请填写宠物名字")

        screen.type("名字 *", "团子")
        screen.type("档案体重（kg）", "5.35")
        screen.click("选择头像")
        // Encodes a 400×300 solid-colour PNG; the api's avatar is expected to come back 300 wide,
        // the shorter side, once the crop is confirmed.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(240, 160, 80)) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val picker = shadowOf(screen.activity).peekNextStartedActivityForResult()
        // The picker result carries one Uri as its data, and 确认裁剪 accepts the crop.
        shadowOf(screen.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(PickedPhotos.pick("image/png", png)))
        screen.click("确认裁剪")
        screen.await("更换头像")
        screen.click("保存")
        screen.await("基本资料")
        // The weight is the pet's first weigh-in.
        screen.await("5.35 kg")
        // Trimmed texts in screen order must hold 最新体重 directly followed by 5.35 kg.
        assertTrue(screen.texts().map(String::trim).zipWithNext().contains("最新体重" to "5.35 kg"))
        val avatar = runBlocking { api.pets() }.single().avatar
        assertEquals(300, runBlocking { api.avatar(avatar) }?.width)

        screen.click("编辑档案")
        screen.type("名字 *", "团团")
        screen.click("保存")
        screen.await("团团")
        // 移除 is clicked twice: once for the detail's button, then for the confirmation's.
        screen.click("移除")
        screen.click("移除")
        screen.await("还没有宠物档案")
        assertTrue(runBlocking { api.pets() }.isEmpty())
    }

    @Test
    fun detailShowsHealthWeightsFoodAndTimelineAndRecordsAWeight() {
        val (api) = account("小主")
        runBlocking {
            val pet = api.save(PetDraft(name = "阿黄", species = "DOG"))
            api.saveHealth(HealthDraft(petId = pet.id, type = "VACCINE", title = "狂犬疫苗"), null)
            // Seeds 12.5 kg with an empty note; the detail must show it and a single weigh-in.
            api.createWeight(pet.id, 12.5, "")
            api.createFoodRecord(FoodDraft(petId = pet.id, name = "狗粮", amount = "80", unit = "g"))
        }
        val screen = petPage("阿黄")
        screen.await("狂犬疫苗")
        screen.await("12.5 kg")
        screen.await("狗粮")
        screen.await("称重 1 次")

        screen.type("体重（kg）", "13")
        screen.type("备注", "饭后")
        screen.click("记录体重")
        screen.await("体重已记录")
        // An input of 13 is shown back as 13.0 kg.
        screen.await("13.0 kg")
        screen.shot(File("target/screens/pets.png"))
    }

    @Test
    fun transferAPetByPhone() {
        // The recipient registers first, so the owner's session is the one the app opens with; the
        // pair's second element is the phone typed into the form.
        val (_, recipient) = account("小李")
        val (owner) = account("小王")
        runBlocking { owner.save(PetDraft(name = "咪咪")) }
        val screen = petPage("咪咪")
        screen.click("转移")
        screen.type("对方手机号", recipient)
        screen.click("确认转移")
        screen.await("还没有宠物档案")
        // After the transfer, the owner's list is empty both on screen and through the api.
        assertTrue(runBlocking { owner.pets() }.isEmpty())
    }

    @Test
    fun aTransferredPetIsSentHome() {
        val (recipient, phone) = account("小李")
        val (owner, ownerPhone) = account("小王")
        runBlocking {
            // The recipient logs in again after the transfer, so the app opens in the recipient's
            // session, where 咪咪 now is.
            owner.transferPet(owner.save(PetDraft(name = "咪咪")).id, phone)
            recipient.login(phone, PASSWORD)
        }
        val screen = petPage("咪咪")
        screen.click("送回家")
        // 送回家 is clicked twice: once for the button, then for the confirmation.
        screen.click("送回家")
        screen.await("还没有宠物档案")
        // One session a device: the owner signs in again to see the pet back.
        assertEquals("咪咪", runBlocking { owner.login(ownerPhone, PASSWORD); owner.pets() }.single().name)
    }
}
