/*
 * Runs TalnoLinApi's pet, weight and health-record calls end to end under Robolectric, checking
 * what later reads return after each save, edit and delete. Each test starts from registerNew,
 * directly or through newPet, and Host.setUp runs before every test.
 */
package com.talnolin.app.data

import com.talnolin.stubs.Host
import com.talnolin.stubs.PickedPhotos
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PetApiTest {
    /**
     * Lazy, so the api is built inside a test, after setUp has run.
     */
    private val api by lazy { TalnoLinApi(RuntimeEnvironment.getApplication()) }

    @Before
    fun setUp() {
        Host.setUp()
    }

    /**
     * Returns what the block threw, as an ApiFailure; a block that returns normally, or throws
     * another type, makes the cast throw and fails the test.
     */
    private fun failure(block: suspend () -> Unit): ApiFailure =
        runCatching { runBlocking { block() } }.exceptionOrNull() as ApiFailure

    /**
     * A pet with only a name, for tests that don't check the pet's own fields.
     */
    private suspend fun newPet(): Pet {
        api.registerNew()
        return api.save(PetDraft(name = "咪咪"))
    }

    @Test
    fun petIsCreatedEditedShownAndDeleted() = runBlocking {
        api.registerNew()
        // The padded name and the weight text "4.20" come back trimmed to "咪咪" and as the number
        // 4.2.
        val pet = api.save(PetDraft(name = " 咪咪 ", gender = "FEMALE", birthday = "2023-01-15", weight = "4.20"))
        assertEquals("咪咪" to 4.2, pet.name to pet.weight)
        assertTrue(pet.isCreator)
        // Only the breed changes; the birthday carried over by fromPet must survive the save.
        val edited = api.save(PetDraft.fromPet(pet).copy(breed = "英短"))
        assertEquals("英短" to "2023-01-15", edited.breed to edited.birthday)
        api.updatePetAllergens(pet.id, " 鸡肉 ")
        // The weight given at creation is the first weigh-in; the edit added none.
        assertEquals(listOf(4.2), api.weights(pet.id).map { it.weight })
        assertEquals(1, api.petTimeline(pet.id).summary.weightCount)
        api.createWeight(pet.id, 4.6)
        val detail = api.pet(pet.id)
        assertEquals("鸡肉" to 4.6, detail.pet.allergens to detail.latestWeight?.weight)
        // Compared as a set, so the order of the weigh-ins isn't asserted.
        assertEquals(setOf(4.2, 4.6), api.weights(pet.id).map { it.weight }.toSet())
        val timeline = api.petTimeline(pet.id)
        assertEquals(listOf("WEIGHT", "WEIGHT"), timeline.events.map { it.kind })
        assertEquals(2, timeline.summary.weightCount)
        api.deletePet(pet.id)
        assertTrue(api.pets().isEmpty())
        // A deleted pet answers with HTTP status 404.
        assertEquals(404, failure { api.pet(pet.id) }.status)
    }

    @Test
    fun weightIsAddedEditedAndDeleted() = runBlocking {
        val pet = newPet()
        // The note's padding is trimmed.
        api.createWeight(pet.id, 4.2, " 饭后 ")
        val added = api.weights(pet.id).single()
        assertEquals(4.2 to "饭后", added.weight to added.note)
        api.updateWeight(added.id, 4.4, "")
        // An edit keeps the time the weight was recorded.
        assertEquals(listOf(4.4 to added.recordedAt), api.weights(pet.id).map { it.weight to it.recordedAt })
        api.deleteWeight(added.id)
        assertTrue(api.weights(pet.id).isEmpty())
    }

    @Test
    fun healthRecordsKeepAttachmentsPageAndAnswerDeleted() = runBlocking {
        val pet = newPet()
        val attachment = api.uploadHealthAttachment(PickedPhotos.pick("image/png", png(40, 30)), "第一针", pet.id)
        val record = api.saveHealth(HealthDraft(petId = pet.id, type = "VACCINE", title = "狂犬疫苗"), listOf(attachment.id))
        assertEquals(listOf(attachment.id to "第一针"), record.attachments.map { it.id to it.note })
        // An update's list replaces the attachments it had.
        val edited = api.saveHealth(HealthDraft.fromRecord(record).copy(title = "狂犬疫苗加强"), emptyList())
        assertEquals("狂犬疫苗加强" to 0, edited.title to edited.attachments.size)

        // With the vaccine record that makes 21: page 1 holds 20, newest first, so "驱虫19" leads.
        repeat(20) { api.saveHealth(HealthDraft(petId = pet.id, type = "DEWORMING", title = "驱虫$it"), null) }
        val first = api.healthRecords(pet.id, "", 1)
        assertEquals(listOf(21, 20), listOf(first.total, first.items.size))
        assertEquals("驱虫19", first.items.first().title)
        assertEquals(21, api.allHealthRecords(pet.id).size)
        // An empty type lists every record; "VACCINE" lists only the edited vaccine record.
        assertEquals(listOf(record.id), api.healthRecords(pet.id, "VACCINE", 1).items.map { it.id })

        api.deleteHealth(record.id)
        val absent = failure { api.healthRecord(record.id) }
        assertEquals(listOf<Any?>(404, 40400, "健康记录不存在或已被删除"), listOf(absent.status, absent.code, absent.message))
    }
}
