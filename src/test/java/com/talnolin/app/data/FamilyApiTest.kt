/*
 * Walks family flows through TalnoLinApi on the backend: joining by invite code, switching between
 * families, and reading notifications. One api instance is shared by every account in a test. Each
 * registerNew or login switches whose session it uses, so the order of those calls decides who
 * each later call acts for.
 */
package com.talnolin.app.data

import com.talnolin.stubs.Host
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FamilyApiTest {
    private val api by lazy { TalnoLinApi(RuntimeEnvironment.getApplication()) }

    @Before
    fun setUp() {
        Host.setUp()
    }

    /**
     * Logs the shared api in as the owner and approves with the given per-pet decisions.
     * Afterwards the api still acts as the owner.
     */
    private fun JoinRequest.decidedBy(owner: String, decisions: Map<String, String>) = runBlocking {
        api.login(owner, PASSWORD)
        api.reviewFamilyRequest(id, "APPROVE", decisions)
    }

    @Test
    fun joinByCodeIsReviewedThenConfirmedWithThePet() = runBlocking {
        val owner = api.registerNew("主人")
        val targetId = api.me().getJSONObject("family").getString("id")
        val code = api.currentFamily().getString("inviteCode")
        // Registering switches the api to the applicant, so the pet saved next belongs to them.
        val applicant = api.registerNew("新成员")
        val pet = api.save(PetDraft(name = "豆豆"))
        // The client uppercases the code and sends each pet once.
        api.joinFamily(code.lowercase(), listOf(pet.id, pet.id))
        val request = api.familyRequests().single()
        assertEquals(listOf("PENDING", pet.id), listOf(request.status, request.pets.single().id))
        assertFalse(request.requiresSourceApproval)

        request.decidedBy(owner, mapOf(pet.id to "APPROVE"))
        api.login(applicant, PASSWORD)
        // Once the owner has approved, the applicant can confirm. Confirming moves them into the
        // target family along with the pet.
        assertTrue(api.familyRequests().single().canConfirm)
        api.confirmFamilyRequest(request.id)
        assertEquals(targetId, api.me().getJSONObject("family").getString("id"))
        assertEquals(listOf("豆豆"), api.pets().map { it.name })
        assertEquals(setOf("主人", "新成员"), api.careMembers().map { it.nickname }.toSet())
    }

    @Test
    fun switchingFamilyChangesWhatIsShown() = runBlocking {
        val owner = api.registerNew("主人")
        api.save(PetDraft(name = "团子"))
        val code = api.currentFamily().getString("inviteCode")
        val member = api.registerNew("成员")
        // The member's own family id, read before joining.
        val ownId = api.me().getJSONObject("family").getString("id")
        api.joinFamily(code)
        val request = api.familyRequests().single()
        // Approved with no pet decisions, since the member brought no pets.
        request.decidedBy(owner, emptyMap())
        api.login(member, PASSWORD)

        // The member now belongs to both families, and switchFamily picks which one me() and
        // pets() reflect.
        api.switchFamily(request.targetId)
        assertEquals(request.targetId, api.me().getJSONObject("family").getString("id"))
        assertEquals(listOf("团子"), api.pets().map { it.name })
        api.switchFamily(ownId)
        // Back in their own family, which has no pets.
        assertTrue(api.pets().isEmpty())
    }

    @Test
    fun notificationsAreReadOneByOneOrAll() = runBlocking {
        val receiver = api.registerNew("收件人")
        val code = api.currentFamily().getString("inviteCode")
        api.registerNew("发件人")
        val pet = api.save(PetDraft(name = "球球"))
        // A join request to review and a pet handed over both concern the receiver.
        api.joinFamily(code)
        // Hands the pet to the receiver, named by phone.
        api.transferPet(pet.id, receiver)
        api.login(receiver, PASSWORD)
        // Two unread: the join request and the pet transfer.
        assertEquals(2, api.unreadNotificationCount())
        api.readNotification(api.notifications().first().id)
        assertEquals(1, api.unreadNotificationCount())
        api.readAllNotifications()
        assertEquals(0, api.unreadNotificationCount())
        assertTrue(api.notifications().none { it.unread })
    }
}
