package com.talnolin.app

import android.graphics.Bitmap
import com.talnolin.stubs.PickedPhotos
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthModelTest {
    private val h = ModelHarness()
    private val model = HealthModel(h.api, h.scope, { true }, h.navigate, h.changed, h.calendar)

    @After
    fun close() = h.close()

    private fun settled(action: () -> Unit) {
        action()
        h.settle()
    }

    @Test
    fun recordWithAttachmentIsSavedEditedAndDeleted() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val scan = PickedPhotos.pick("image/png", png).toString()
        settled { model.open() }
        assertEquals(h.pet.id, model.selectedPetId)
        model.newRecord("VACCINE")
        model.save()
        assertEquals("标题为1～150个字符", model.errors["title"])

        model.change(model.draft.copy(title = "狂犬疫苗"))
        model.addAttachments(listOf(scan))
        model.setAttachmentNote(scan, "接种证明")
        settled { model.save() }
        assertEquals("", model.saveError)
        assertEquals("健康记录已保存", model.message)
        assertEquals("接种证明", model.detail!!.attachments.single().note)
        assertEquals(listOf("狂犬疫苗"), model.records!!.map { it.title })

        model.edit()
        model.change(model.draft.copy(title = "狂犬疫苗加强针"))
        settled { model.save() }
        assertEquals("healthDetail", h.routes.last())
        assertEquals(1, model.detail!!.attachments.size)

        settled { model.remove() }
        assertTrue(model.message.startsWith("健康记录已删除"))
        assertNull(model.detail)
        assertEquals(emptyList<Any>(), model.records)
    }

    @Test
    fun weightsAndAllergensAreKept() {
        settled { model.open() }
        model.changeWeight("4.25", "")
        settled { model.saveWeight() }
        assertEquals("体重已记录", model.message)
        val weight = model.weightRecords.single()
        model.editWeight(weight)
        model.changeWeight("4.3", "饭后")
        settled { model.saveWeightEdit(weight) }
        assertEquals("体重已修改", model.message)
        assertEquals(4.3 to "饭后", model.weightRecords.single().let { it.weight to it.note })
        settled { model.deleteWeight(model.weightRecords.single()) }
        assertTrue(model.weightRecords.isEmpty())

        settled { model.loadAllergens() }
        model.changeAllergens(" 鸡肉 ")
        settled { model.saveAllergens() }
        assertEquals("过敏史已保存", model.message)
        assertEquals("鸡肉", model.allergens)
        assertEquals("鸡肉", h.call { h.api.petDetailAllergens(h.pet.id) })
    }
}
