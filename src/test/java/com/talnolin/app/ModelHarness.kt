package com.talnolin.app

import com.talnolin.app.calendar.TalnoLinCalendar
import com.talnolin.app.data.Pet
import com.talnolin.app.data.PetDraft
import com.talnolin.app.data.TalnoLinApi
import com.talnolin.app.data.registerNew
import com.talnolin.stubs.Host
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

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
        pet = call {
            api.registerNew("测试")
            // The signed-in identity the calendar and the care conversion check against.
            api.me()
            api.save(PetDraft(name = "团子"))
        }
    }

    fun <T> call(block: suspend () -> T): T = runBlocking { block() }

    fun until(done: () -> Boolean) = HomeModelTesting.await("model work", condition = done)

    fun settle() = until { scope.coroutineContext.job.children.none { it.isActive } }

    fun close() = scope.cancel()
}
