/*
 * Checks that FoodModel refuses a feeding time two hours ahead. The model is built over
 * ModelHarness's account, scope and callbacks, then opened and settled. It is given a draft for
 * the harness's cat and saved. The error must land under the fedAt key, and the changed callback
 * must never fire.
 */
package com.talnolin.app

import com.talnolin.app.data.foodZone
import java.time.OffsetDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoodModelTest {
    private val h = ModelHarness()
    private val model = FoodModel(h.api, h.scope, { true }, h.navigate, h.changed)

    @After
    fun close() = h.close()

    /**
     * Builds an ISO timestamp in foodZone, shifted by the given hours and cut to whole minutes;
     * fedAt(2) is two hours from now.
     */
    private fun fedAt(hours: Long) = OffsetDateTime.now(foodZone).plusHours(hours).withSecond(0).withNano(0).toString()

    private fun settled(action: () -> Unit) {
        action()
        h.settle()
    }

    // Saving, editing, filtering and deleting run through the app in FoodThroughAppTest.
    @Test
    fun feedingTimeInTheFutureIsRefused() {
        settled { model.open() }
        h.call { model.prepareCreation("food") }
        model.change(model.draft.copy(petId = h.pet.id, name = "三文鱼", fedAt = fedAt(2)))
        model.save()
        assertEquals("不能记录未来时间", model.errors["fedAt"])
        assertEquals(0, h.changes)
    }
}
