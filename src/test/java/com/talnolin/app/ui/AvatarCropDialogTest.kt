package com.talnolin.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.talnolin.app.Screen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

// Native graphics, so the photo's pixels are really drawn, cropped and encoded.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class AvatarCropDialogTest {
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
        val screen = Screen {
            Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
                .apply { setContent { AvatarCropDialog(Uri.fromFile(file), { cropped = it }, {}) } }
        }
        screen.await("待裁剪头像预览")
        screen.click("确认裁剪")
        // Decoding and writing run off the main thread.
        val end = System.currentTimeMillis() + 20_000
        while (cropped == null) {
            check(System.currentTimeMillis() < end) { "no avatar written" }
            screen.idle(50)
        }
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
