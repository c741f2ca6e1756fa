package com.talnolin.app

import android.content.ContentProvider
import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthModelTest {
    private val h = ModelHarness()
    private val model = HealthModel(h.api, h.scope, { true }, h.navigate, h.changed, h.calendar)

    // Answers the type of a picked image as the system picker's provider does.
    class PickedImages : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    @After
    fun close() = h.close()

    private fun settled(action: () -> Unit) {
        action()
        h.settle()
    }

    @Test
    fun recordWithAttachmentIsSavedEditedAndDeleted() {
        Robolectric.setupContentProvider(PickedImages::class.java, "picked")
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        shadowOf(h.context.contentResolver).registerInputStreamSupplier(Uri.parse("content://picked/scan.png")) { png.inputStream() }
        settled { model.open() }
        assertEquals(h.pet.id, model.selectedPetId)
        model.newRecord("VACCINE")
        model.save()
        assertEquals("标题为1～150个字符", model.errors["title"])

        model.change(model.draft.copy(title = "狂犬疫苗"))
        model.addAttachments(listOf("content://picked/scan.png"))
        model.setAttachmentNote("content://picked/scan.png", "接种证明")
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
