package com.talnolin.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

// Native graphics, so the photo's pixels are really drawn, cropped and encoded.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class AvatarCropDialogTest {
    // The dialog's semantics nodes, read from its own window.
    private fun nodes(): List<SemanticsNode> {
        val found = mutableListOf<SemanticsNode>()
        fun node(n: SemanticsNode) { found += n; n.children.forEach(::node) }
        fun view(v: View) {
            if (v is ViewRootForTest) node(v.semanticsOwner.unmergedRootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) view(v.getChildAt(i))
        }
        ShadowDialog.getLatestDialog()?.window?.decorView?.let(::view)
        return found
    }

    // Decoding and writing run off the main thread, so the looper is run until the condition holds.
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    @Test
    fun confirmedAvatarIsTheSquareAvatarCropBoundsTakes() {
        // A 400×300 photo with 50px red margins: at zoom 1 avatarCropBounds takes the blue centre.
        val photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.RED)
            Canvas(this).drawRect(50f, 0f, 350f, 300f, Paint().apply { color = Color.BLUE })
        }
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "photo.png")
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        var cropped: Uri? = null
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { AvatarCropDialog(Uri.fromFile(file), { cropped = it }, {}) }
        await { nodes().any { "待裁剪头像预览" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        var confirm: SemanticsNode? = nodes().first { it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> t.text == "确认裁剪" } }
        while (confirm!!.config.getOrNull(SemanticsActions.OnClick) == null) confirm = confirm.parent
        confirm.config[SemanticsActions.OnClick].action!!.invoke()
        await { cropped != null }
        val bytes = File(cropped!!.path!!).readBytes()
        val avatar = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(300 to 300, avatar.width to avatar.height)
        // JPEG blurs edges slightly, so the columns checked sit a few pixels in from each side.
        for (x in listOf(3, 296)) {
            val pixel = avatar.getPixel(x, 150)
            assertTrue("column $x: ${Integer.toHexString(pixel)}", Color.blue(pixel) > 200 && Color.red(pixel) < 60)
        }
    }
}
