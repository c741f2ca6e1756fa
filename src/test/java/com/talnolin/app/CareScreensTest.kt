/*
 * Checks on CareModel, without the UI, that a care task's assignee must belong to the family: an
 * unknown id is refused with a save error, and a member's id saves a task tied to that member and
 * the pet.
 */
package com.talnolin.app

import com.talnolin.app.data.reminderZone
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CareScreensTest {
    private val h = ModelHarness()
    private val today = LocalDate.now(reminderZone)

    @After
    fun close() = h.close()

    @Test
    fun taskIsAssignedToAFamilyMemberOnly() {
        val model = CareModel(h.api, h.scope, { true }, h.navigate, h.changed, h.calendar)
        model.open()
        h.settle()
        model.newTask(h.pet.id)
        h.settle()
        // A new account's family has a single member, the signed-in user; single fails the test
        // otherwise.
        val me = model.members.single()
        model.change(model.draft.copy(title = "洗澡", assigneeId = "stranger", dueDate = today.plusDays(2).toString()))
        model.save()
        h.settle()
        assertEquals("负责人不是家庭成员", model.saveError)

        model.change(model.draft.copy(assigneeId = me.id))
        model.save()
        h.settle()
        val task = model.tasks.orEmpty().single()
        assertEquals(listOf(me.id, h.pet.id), listOf(task.assigneeId, task.petId))
    }
}
