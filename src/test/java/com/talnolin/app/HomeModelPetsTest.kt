package com.talnolin.app

import com.talnolin.app.HomeModelTesting.await
import com.talnolin.app.HomeModelTesting.model
import com.talnolin.app.HomeModelTesting.signIn
import com.talnolin.app.HomeModelTesting.signUp
import com.talnolin.app.data.FoodDraft
import com.talnolin.app.data.HealthDraft
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Pet list, form with an avatar, detail and its actions through HomeModel (issue 10). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeModelPetsTest {
    @Before
    fun startBackend() {
        HomeModelTesting.server
    }

    private fun HomeModel.openAndLoad(petId: String) {
        openDetail(petId)
        // What the page transition does once it settles.
        loadDetailAfterTransition()
        await("detail loaded") { !petBusy && !detailHealthBusy && !detailFoodBusy && !timelineBusy && detail != null }
    }

    @Test
    fun listCreateWithAvatarAndEdit() {
        val model = model()
        signUp(model)
        model.showPets()
        await("list") { !model.petBusy }
        assertEquals(emptyList<Any>(), model.pets)

        model.addPet()
        assertEquals("form", model.route)
        model.savePet()
        assertEquals("请填写宠物名字", model.fieldErrors["name"])
        model.updateDraft(model.draft.copy(name = "团子", species = "CAT", weight = "4.5"))
        model.uploadPetAvatar(HomeModelTesting.croppedAvatar())
        await("avatar uploaded") { !model.avatarUploading }
        assertTrue(model.saveError, model.draft.avatar.startsWith("/api/v1/uploads/"))
        model.savePet()
        await("saved") { !model.saving && model.route == "detail" && !model.petBusy }
        val pet = model.pets!!.single()
        assertEquals("团子", pet.name)
        val shown = runBlocking { model.avatar(pet.avatar) }
        assertEquals(300, shown?.width)

        model.openAndLoad(pet.id)
        model.editPet()
        model.updateDraft(model.draft.copy(name = "团团"))
        model.savePet()
        await("edited") { !model.saving && model.route == "detail" }
        model.loadDetailAfterTransition()
        await("reloaded") { model.detail?.pet?.name == "团团" }
        model.back()
        assertEquals("pets", model.route)
    }

    @Test
    fun detailLoadsItsPartsAndRecordsAWeight() {
        val model = model()
        signUp(model)
        val pet = HomeModelTesting.pet(model, "阿黄")
        runBlocking {
            model.api.saveHealth(HealthDraft(petId = pet.id, type = "VACCINE", title = "狂犬疫苗"), null)
            model.api.createWeight(pet.id, 12.5, "")
            model.api.createFoodRecord(FoodDraft(petId = pet.id, name = "狗粮", amount = "80", unit = "g"))
        }
        model.openAndLoad(pet.id)
        assertEquals("狂犬疫苗", model.detailHealthRecords.single().title)
        assertEquals(12.5, model.detailWeights.single().weight, 0.0)
        assertEquals("狗粮", model.detailFoodRecords.single().name)
        assertEquals(1, model.detailFoodTotal)
        assertTrue(model.timeline!!.events.isNotEmpty())
        assertEquals("", model.detailHealthError)

        model.recordWeight(13.0, "饭后")
        await("weight recorded") { model.detailWeights.size == 2 }
        assertEquals("体重已记录", model.message)
    }

    @Test
    fun transferReturnHomeAndDelete() {
        val model = model()
        val recipient = signUp(model, "小李")
        val owner = signUp(model, "小王")
        val pet = HomeModelTesting.pet(model, "咪咪")
        model.showPets()
        model.openAndLoad(pet.id)
        model.createTransfer(recipient)
        await("transferred") { !model.saving && !model.petBusy }
        assertEquals("已转移给小李", model.message)
        assertEquals("pets", model.route)
        assertTrue(model.pets!!.isEmpty())

        signIn(model, recipient)
        model.openAndLoad(pet.id)
        assertTrue(model.detail!!.pet.canReturnHome)
        model.requestLeaveShare()
        await("returned") { !model.saving && !model.petBusy }
        assertTrue(model.pets!!.isEmpty())

        signIn(model, owner)
        model.openAndLoad(pet.id)
        model.deletePet()
        await("deleted") { !model.saving && !model.petBusy }
        assertFalse(model.pets!!.any { it.id == pet.id })
        assertNotNull(model.data)
    }
}
