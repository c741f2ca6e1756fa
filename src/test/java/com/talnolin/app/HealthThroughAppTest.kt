/*
 * Drives health pages through MainActivity with a real sign-in. Before each test, a fresh phone
 * registers with the cat 团子 through TalnoLinApi; signedIn then logs that api out and signs in
 * again on the login screen. healthPage goes on from home to the health archive and waits for the
 * allergy section. The tests filter and open records, add a record with two picked photos and then
 * edit and delete it, and add, change and remove weights and save allergens, checking results both
 * on screen and through the api.
 */
package com.talnolin.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import com.talnolin.app.data.HealthDraft
import com.talnolin.app.data.PASSWORD
import com.talnolin.app.data.Pet
import com.talnolin.app.data.PetDraft
import com.talnolin.app.data.TalnoLinApi
import com.talnolin.app.data.newPhone
import com.talnolin.stubs.Host
import com.talnolin.stubs.PickedPhotos
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Health records, weights and allergens driven from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Tall enough that the health page's lazy list composes every row.
@Config(qualifiers = "h1600dp")
class HealthThroughAppTest {
    /**
     * Lazy, so it is first built inside signUpWithAPet, after Host.setUp() has run.
     */
    private val api by lazy { TalnoLinApi(RuntimeEnvironment.getApplication()) }
    private lateinit var pet: Pet
    /**
     * Each test instance gets its own phone, so each test registers an account of its own.
     */
    private val phone = newPhone()

    @Before
    fun signUpWithAPet() {
        Host.setUp()
        pet = runBlocking {
            api.register(phone, PASSWORD, "小主", "")
            api.save(PetDraft(name = "团子"))
        }
    }

    // Signed in on the login screen: what an earlier test left running may end a restored session.
    private fun signedIn(): Screen {
        // Ends the session opened at registration, so the Screen below must sign in through its
        // login screen.
        runBlocking { api.logout() }
        return Screen().apply {
            logIn(phone, PASSWORD)
            // 查看健康档案 sits on home, so its appearance marks a finished sign-in.
            await("查看健康档案")
        }
    }

    private fun healthPage(): Screen = signedIn().apply {
        click("查看健康档案")
        await("过敏史")
    }

    @Test
    fun listFilteredByTypeOpensARecord() {
        runBlocking {
            api.saveHealth(HealthDraft(petId = pet.id, type = "VACCINE", title = "狂犬疫苗"), null)
            api.saveHealth(HealthDraft(petId = pet.id, type = "DEWORMING", title = "体内驱虫"), null)
        }
        val screen = healthPage()
        screen.await("狂犬疫苗")
        screen.await("体内驱虫")
        screen.shot(File("target/screens/health.png"))
        // The filter chip is reached by its test tag; after a fixed 1000 ms idle, the vaccine row
        // must be gone.
        screen.clickTag("health-filter-deworming")
        screen.idle(1000)
        assertFalse(screen.has("狂犬疫苗"))
        screen.click("体内驱虫")
        // Opening a record shows its detail, with 记录人 and an edit button.
        screen.await("记录人")
        screen.await("编辑记录")
    }

    @Test
    fun recordWithTwoPhotosFromTheMenuEditedAndDeleted() {
        val screen = signedIn()
        screen.click("添加记录")
        screen.click("记录事件")
        screen.await("标题 *")
        // Saving the empty form must first show the title length rule.
        screen.click("保存")
        screen.await("标题为1～150个字符")

        screen.type("标题 *", "猫三联")
        screen.click("添加图片")
        // Encodes a 40×30 PNG in memory; PickedPhotos.pick takes its bytes and MIME type and
        // returns the Uri that the picker result carries.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Puts two items in one ClipData, the way a pick of several photos comes back.
        val photos = ClipData.newRawUri("", PickedPhotos.pick("image/png", png)).apply { addItem(ClipData.Item(PickedPhotos.pick("image/png", png))) }
        // The 添加图片 click started the picker; its result is fed back with RESULT_OK and the clip
        // data, and the form must then list two photos pending.
        val picker = shadowOf(screen.activity).peekNextStartedActivityForResult()
        shadowOf(screen.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = photos })
        screen.await("待上传 2 张")
        screen.click("保存")
        // The form closes back to home, whose overview counts the record.
        screen.await("健康记录 1 条")
        screen.click("查看健康档案")
        screen.click("猫三联")
        screen.await("附件")
        // Lists the pet's records through the api with an empty type and page 1; the only record
        // must carry both photos.
        assertEquals(2, runBlocking { api.healthRecords(pet.id, "", 1) }.items.single().attachments.size)

        screen.click("编辑记录")
        // 移除 drops one attachment in the editor, so one remains after the save.
        screen.click("移除")
        screen.click("保存")
        screen.await("健康记录已保存")
        assertEquals(1, runBlocking { api.healthRecords(pet.id, "", 1) }.items.single().attachments.size)
        // Deleting asks first, so 删除 is clicked again in the dialog; the api then lists no
        // records.
        screen.click("删除记录")
        screen.click("删除")
        screen.await("健康记录已删除")
        assertEquals(0, runBlocking { api.healthRecords(pet.id, "", 1) }.items.size)
    }

    @Test
    fun weightsAddedEditedDeletedAndAllergensSaved() {
        val screen = healthPage()
        // The record list's load clears the weight editor's draft, so the editor opens after it.
        screen.await("还没有健康记录")
        screen.click("记录体重")
        // 4.25 comes back as 4.25 kg, and the edit to 4.3 comes back as 4.3 kg.
        screen.type("体重（kg）", "4.25")
        screen.click("保存")
        screen.await("4.25 kg")
        screen.click("修改")
        screen.type("体重（kg）", "4.3")
        screen.click("保存")
        screen.await("4.3 kg")
        // With the only weight deleted, the empty-range message returns.
        screen.click("删除")
        screen.await("这段时间还没有体重记录")

        // The allergen field is found by its placeholder; the saved text is then read back through
        // the api.
        screen.type("例如：鸡肉、某些药物", "鸡肉")
        screen.click("保存过敏史")
        screen.await("过敏史已保存")
        assertEquals("鸡肉", runBlocking { api.petDetailAllergens(pet.id) })
    }
}
