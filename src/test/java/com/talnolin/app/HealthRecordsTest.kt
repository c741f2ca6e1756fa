/*
 * Drives HealthModel directly against ModelHarness's account. One test checks that type filtering
 * survives paging; the other checks that saving allergens right after switching pets does not
 * carry the first pet's text over. Every step that starts model work is followed by h.settle(),
 * which polls until the scope has no active child job.
 */
package com.talnolin.app

import com.talnolin.app.data.HealthDraft
import com.talnolin.app.data.PetDraft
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
        // There are 22 records in all (21 vaccines and one deworming), but the first page holds
        // only 20.
        assertEquals(20 to 22, model.records!!.size to model.total)

        model.filter("VACCINE")
        h.settle()
        assertTrue(model.hasMore)
        // The filtered first page holds 20 of the 21 vaccines, so one page remains; loading it
        // must append the 21st without repeats, which the distinct count checks.
        model.load(more = true)
        h.settle()
        assertFalse(model.hasMore)
        assertEquals(21, model.records!!.map { it.id }.distinct().size)
        assertTrue(model.records!!.all { it.type == "VACCINE" })
    }

    @Test
    fun allergensOfOnePetAreNotSavedOntoTheNextSelected() {
        val other = h.call {
            h.api.updatePetAllergens(h.pet.id, "鸡肉")
            h.api.save(PetDraft(name = "豆豆"))
        }
        model.open()
        h.settle()
        model.selectPet(h.pet.id)
        model.loadAllergens()
        h.settle()
        assertEquals("鸡肉", model.allergensDraft)

        // Saved before the next pet's allergens load.
        model.selectPet(other.id)
        // No loadAllergens follows this selection, so the save comes before 豆豆's allergens are
        // read; the assertion requires that 团子's 鸡肉 is not written to 豆豆.
        model.saveAllergens()
        h.settle()
        assertEquals("", h.call { h.api.petDetailAllergens(other.id) })
    }
}
