package com.talnolin.app

import com.talnolin.app.data.HealthDraft
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthRecordsTest {
    private val h = ModelHarness()
    private val model = HealthModel(h.api, h.scope, { true }, h.navigate, h.changed, h.calendar)

    @After
    fun close() = h.close()

    @Test
    fun listFiltersByTypeAcrossPages() {
        h.call {
            repeat(21) { h.api.saveHealth(HealthDraft(petId = h.pet.id, type = "VACCINE", title = "疫苗 $it"), null) }
            h.api.saveHealth(HealthDraft(petId = h.pet.id, type = "DEWORMING", title = "驱虫"), null)
        }
        model.open()
        h.settle()
        assertEquals(20 to 22, model.records!!.size to model.total)

        model.filter("VACCINE")
        h.settle()
        assertTrue(model.hasMore)
        model.load(more = true)
        h.settle()
        assertFalse(model.hasMore)
        assertEquals(21, model.records!!.map { it.id }.distinct().size)
        assertTrue(model.records!!.all { it.type == "VACCINE" })
    }

    // Weights and allergens through the model: the editor's save is not yet reliable under
    // Robolectric when driven from the screen.
    @Test
    fun weightsAndAllergensAreKept() {
        fun settled(action: () -> Unit) { action(); h.settle() }
        settled { model.open() }
        model.changeWeight("4.25", "")
        settled { model.saveWeight() }
        assertEquals("体重已记录", model.message)
        val weight = model.weightRecords.single()
        model.editWeight(weight)
        model.changeWeight("4.3", "饭后")
        settled { model.saveWeightEdit(weight) }
        assertEquals(4.3 to "饭后", model.weightRecords.single().let { it.weight to it.note })
        settled { model.deleteWeight(model.weightRecords.single()) }
        assertTrue(model.weightRecords.isEmpty())

        settled { model.loadAllergens() }
        model.changeAllergens(" 鸡肉 ")
        settled { model.saveAllergens() }
        assertEquals("鸡肉", h.call { h.api.petDetailAllergens(h.pet.id) })
    }
}
