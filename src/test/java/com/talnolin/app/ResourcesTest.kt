/*
 * Checks that the project's R fields resolve to packaged resources and that Compose can paint one
 * of the drawables. The first test walks the color, mipmap, drawable, style and xml classes by
 * reflection. It compares each field's id with the resource name the Resources object reports. The
 * second test sets an Image as an activity's content and reads the size that layout gives it.
 */
package com.talnolin.app

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.ui.res.painterResource
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    /** Each field of the project's own R.java names, in the packaged resources, a resource of its type and name. */
    @Test
    fun everyRFieldResolvesToItsResource() {
        val res = RuntimeEnvironment.getApplication().resources
        // Only these five R classes are walked; other resource types are not counted.
        val types = mapOf(
            R.color::class.java to "color",
            R.mipmap::class.java to "mipmap",
            R.drawable::class.java to "drawable",
            R.style::class.java to "style",
            R.xml::class.java to "xml",
        )
        var count = 0
        for ((holder, type) in types) {
            for (field in holder.declaredFields) {
                val id = field.getInt(null)
                // Style field names turn underscores back into dots, as in the style's declared
                // name; other types keep the field name as it is.
                val name = field.name.replace('_', '.').takeIf { type == "style" } ?: field.name
                // The packaged resources carry the application's package, not the code's.
                assertEquals("$type/$name", "${BuildConfig.APPLICATION_ID}:$type/$name", res.getResourceName(id))
                count++
            }
        }
        // The total pins the resource count: adding or removing one of these resources means
        // changing 13.
        assertEquals(13, count)
        val drawable = ContextCompat.getDrawable(RuntimeEnvironment.getApplication(), R.drawable.mascot_cat_happy)
        // The drawable must decode as a bitmap, not a vector or XML drawable.
        assertTrue(drawable is BitmapDrawable)
    }

    @Test
    fun composePaintsDrawableResource() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { Image(painterResource(R.drawable.mascot_pair), contentDescription = "pair") }
        // Idling the main looper lets the composition and its layout run before the size is read.
        shadowOf(Looper.getMainLooper()).idle()
        val content = activity.requireViewById<ViewGroup>(android.R.id.content)
        val root: View = content.getChildAt(0)
        // The placeholder is 128 x 96 px (nodpi): Compose decoded that very image.
        assertEquals(128 to 96, root.width to root.height)
    }
}
