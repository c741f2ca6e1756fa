package com.talnolin.app

import com.talnolin.app.data.PetDraft
import com.talnolin.app.data.foodZone
import java.time.OffsetDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoodModelTest {
    private val h = ModelHarness()
    private val model = FoodModel(h.api, h.scope, { true }, h.navigate, h.changed)

    @After
    fun close() = h.close()

    private fun fedAt(hours: Long) = OffsetDateTime.now(foodZone).plusHours(hours).withSecond(0).withNano(0).toString()

    private fun settled(action: () -> Unit) {
        action()
        h.settle()
    }

    @Test
    fun foodRecordIsSavedEditedFilteredAndDeleted() {
        assertTrue(!model.hasLoadedPets)
        settled { model.open() }
        assertTrue(model.hasLoadedPets)
        h.call { model.prepareCreation("food") }
        model.change(model.draft.copy(petId = h.pet.id, name = "三文鱼", fedAt = fedAt(2)))
        model.save()
        assertEquals("不能记录未来时间", model.errors["fedAt"])

        model.change(model.draft.copy(fedAt = fedAt(-72)))
        settled { model.save() }
        assertEquals("饮食记录已保存", model.message)
        assertEquals("food", h.routes.last())
        model.edit(model.records!!.single())
        model.change(model.draft.copy(amount = "30", unit = "g"))
        settled { model.save() }
        assertEquals("30 克", model.records!!.single().portionText)

        // Fed three days ago: inside the 7-day range, outside today, and only under its own pet.
        settled { model.filterRange("today") }
        assertEquals(0, model.total)
        settled { model.filterRange("7d") }
        assertEquals(1, model.total)
        val other = h.call { h.api.save(PetDraft(name = "豆豆")) }
        settled { model.filterPet(other.id) }
        assertEquals(0, model.total)
        settled { model.filterPet(h.pet.id) }

        settled { model.remove(model.records!!.single()) }
        assertEquals("记录已删除", model.message)
        assertEquals(emptyList<Any>(), model.records)
        assertEquals(3, h.changes)
    }
}
