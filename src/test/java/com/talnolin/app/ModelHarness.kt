package com.talnolin.app

import android.os.Looper
import com.talnolin.app.calendar.TalnoLinCalendar
import com.talnolin.app.data.Pet
import com.talnolin.app.data.PetDraft
import com.talnolin.app.data.TalnoLinApi
import com.talnolin.stubs.Host
import kotlin.random.Random
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A fresh account with one cat on the stand-in backend, and the main-thread scope, routes and
 * change count a feature model is given where the app creates it.
 */
class ModelHarness {
    val context = RuntimeEnvironment.getApplication()
    val api = TalnoLinApi(context, Host.setUp().baseUrl())
    val scope = MainScope()
    val calendar = TalnoLinCalendar(context, api, scope)
    val routes = mutableListOf<String>()
    var changes = 0
    val navigate: (String) -> Unit = { routes += it }
    val changed: () -> Unit = { changes++ }
    val pet: Pet

    init {
        val phone = "13" + (100_000_000 + Random.nextInt(899_999_999))
        pet = call {
            api.register(phone, "secret123", "测试", "")
            // The signed-in identity the calendar and the care conversion check against.
            api.me()
            api.save(PetDraft(name = "团子"))
        }
    }

    fun <T> call(block: suspend () -> T): T = runBlocking { block() }

    // Runs the main looper, as the app's main thread would, while IO work finishes elsewhere.
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "model work did not finish" }
            Thread.sleep(5)
        }
    }

    fun settle() = until { scope.coroutineContext.job.children.none { it.isActive } }

    fun close() = scope.cancel()
}
