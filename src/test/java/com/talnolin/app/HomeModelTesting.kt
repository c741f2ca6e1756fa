package com.talnolin.app

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import com.talnolin.app.data.AvatarImages
import com.talnolin.app.data.PASSWORD
import com.talnolin.app.data.Pet
import com.talnolin.app.data.PetDraft
import com.talnolin.app.data.avatarCropBounds
import com.talnolin.app.data.newPhone
import com.talnolin.app.data.reminderZone
import com.talnolin.stubs.BackendServer
import com.talnolin.stubs.Host
import java.time.Duration
import java.time.LocalDate
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** HomeModels against the stand-in backend; waits let the main looper run the models' work. */
internal object HomeModelTesting {
    val server: BackendServer get() = Host.setUp()

    /** A model as the app starts it, once its session restore has finished. */
    fun model(): HomeModel = HomeModel(RuntimeEnvironment.getApplication()).also { model ->
        await("session restored") { model.sessionReady && (!model.signedIn || model.permissionKnown) }
    }

    fun await(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(5)
        }
    }

    /**
     * Today in the reminders' zone, once fewer than ten minutes of it are left waited out: a test
     * with a reminder due late today must not see that moment pass, or the day end, as it runs.
     */
    fun todayWithTimeLeft(): LocalDate {
        val now = ZonedDateTime.now(reminderZone)
        val left = Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay(reminderZone))
        if (left < Duration.ofMinutes(10)) Thread.sleep(left.toMillis() + 1_000)
        return LocalDate.now(reminderZone)
    }

    /** Registers a new account through the model and waits for its home; returns the phone. */
    fun signUp(model: HomeModel, nickname: String = "小主"): String {
        signOut(model)
        val phone = newPhone()
        model.register(phone, PASSWORD, PASSWORD, nickname, "")
        await("signed up") { model.signedIn && model.permissionKnown && !model.busy }
        return phone
    }

    /** Signs in, first signing out whoever is signed in (one session per device, as in the app). */
    fun signIn(model: HomeModel, phone: String, password: String = PASSWORD) {
        signOut(model)
        model.login(phone, password)
        await("signed in") { !model.busy && model.permissionKnown }
        assertTrue(model.error, model.signedIn)
    }

    private fun signOut(model: HomeModel) {
        if (!model.signedIn) return
        model.logout()
        await("signed out") { !model.signedIn && !model.busy }
    }

    fun pet(model: HomeModel, name: String): Pet = runBlocking { model.api.save(PetDraft(name = name, species = "DOG")) }

    /** A photo cropped to a square as the avatar dialog writes it. */
    fun croppedAvatar(): Uri {
        val photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(240, 160, 80)) }
        return AvatarImages.cropToCache(RuntimeEnvironment.getApplication(), photo, avatarCropBounds(400, 300, 1f, 0.5f, 0.5f))
    }
}
