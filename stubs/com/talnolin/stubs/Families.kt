// Stands in for the backend's families (members and roles, invite codes, join requests with
// target and source review, switching), the family activity feed and the notifications it
// sends to the people an event concerns.
package com.talnolin.stubs

import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

internal class Member(val userId: String, var role: String) {
    val joinedAt: OffsetDateTime = now()
}

internal class Family(val id: String, var name: String, var inviteCode: String) {
    val members = mutableListOf<Member>()

    fun role(userId: String): String = members.firstOrNull { it.userId == userId }?.role.orEmpty()

    fun has(userId: String): Boolean = members.any { it.userId == userId }
}

internal class JoinPet(val petId: String) {
    var decision = "PENDING"
    var sourceDecision = "PENDING"
}

internal class JoinRequest(
    val id: String,
    val applicant: User,
    val source: Family,
    val target: Family,
    val requiresSourceApproval: Boolean,
    val pets: List<JoinPet>,
) {
    var status = "PENDING"
    val createdAt: OffsetDateTime = now()
    val expiresAt: OffsetDateTime = createdAt.plusDays(7)
}

internal class Activity(
    val id: String,
    val familyId: String,
    val type: String,
    val action: String,
    val targetId: String,
    val petId: String?,
    val actorId: String,
    val summary: String,
) {
    val createdAt: OffsetDateTime = now()
    val readBy = mutableSetOf<String>()
}

internal class Notification(
    val id: String,
    val userId: String,
    val type: String,
    val title: String,
    val content: String,
    val relatedType: String,
    val relatedId: String,
    val relatedFamilyId: String,
) {
    val createdAt: OffsetDateTime = now()
    var readAt: OffsetDateTime? = null
}

private const val CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

private fun BackendServer.newInviteCode(): String {
    while (true) {
        val code = secret(8).chunked(2).joinToString("") { CODE_LETTERS[it.toInt(16) % CODE_LETTERS.length].toString() }
        if (families.values.none { it.inviteCode == code }) return code
    }
}

internal fun BackendServer.createFamily(owner: User): Family {
    val family = Family(newId("f"), "${owner.nickname}的家", newInviteCode())
    family.members += Member(owner.id, "OWNER")
    families[family.id] = family
    owner.currentFamilyId = family.id
    return family
}

internal fun BackendServer.familyByCode(code: String): Family? =
    families.values.firstOrNull { it.inviteCode == code.trim().uppercase() }

internal fun BackendServer.familiesOf(user: User): List<Family> = families.values.filter { it.has(user.id) }

internal fun BackendServer.currentFamily(user: User): Family =
    families[user.currentFamilyId]?.takeIf { it.has(user.id) }
        ?: familiesOf(user).firstOrNull()?.also { user.currentFamilyId = it.id }
        ?: createFamily(user)

internal fun BackendServer.family(call: Call): Family = currentFamily(call.user)

/** The caller's current family, for a change; read-only members get HTTP 403 (the app then hides its write actions). */
internal fun BackendServer.writableFamily(call: Call): Family = family(call).also {
    if (it.role(call.user.id) == "VIEWER") fail(403, 40301, "当前为只读成员，无法修改")
}

internal fun BackendServer.leaveFamily(family: Family, user: User) {
    val member = family.members.firstOrNull { it.userId == user.id } ?: return
    family.members.remove(member)
    if (family.members.isEmpty()) families.remove(family.id)
    else if (member.role == "OWNER") family.members.first().role = "OWNER"
}

internal fun BackendServer.recordActivity(family: Family, actor: User, type: String, action: String, targetId: String, petId: String?, summary: String) {
    activities += Activity(newId("a"), family.id, type, action, targetId, petId, actor.id, summary)
}

internal fun BackendServer.notify(userId: String, type: String, title: String, content: String, relatedType: String, relatedId: String, relatedFamilyId: String) {
    notifications += Notification(newId("n"), userId, type, title, content, relatedType, relatedId, relatedFamilyId)
}

private fun BackendServer.memberJson(member: Member): JSONObject {
    val user = users[member.userId]
    return JSONObject()
        .put("userId", member.userId)
        .put("nickname", user?.nickname.orEmpty())
        .put("avatar", user?.avatar.orEmpty())
        .put("role", member.role)
        .put("joinedAt", member.joinedAt.iso())
}

private fun BackendServer.familyJson(family: Family, viewer: User): JSONObject = JSONObject()
    .put("id", family.id)
    .put("name", family.name)
    .put("inviteCode", family.inviteCode)
    .put("role", family.role(viewer.id))
    .put("members", JSONArray(family.members.map { memberJson(it) }))

private fun BackendServer.requestJson(request: JoinRequest): JSONObject = JSONObject()
    .put("id", request.id)
    .put("status", if (request.status == "PENDING" && request.expiresAt.isBefore(now())) "EXPIRED" else request.status)
    .put("applicant", JSONObject().put("publicId", request.applicant.id).put("nickname", request.applicant.nickname))
    .put("sourceFamily", JSONObject().put("publicId", request.source.id).put("name", request.source.name))
    .put("targetFamily", JSONObject().put("publicId", request.target.id).put("name", request.target.name))
    .put("expiresAt", request.expiresAt.iso())
    .put("createdAt", request.createdAt.iso())
    .put("requiresSourceApproval", request.requiresSourceApproval)
    .put("pets", JSONArray(request.pets.map {
        JSONObject()
            .put("id", it.petId)
            .put("name", pets[it.petId]?.name.orEmpty())
            .put("decision", it.decision)
            .put("sourceDecision", it.sourceDecision)
            .put("reason", JSONObject.NULL)
    }))
    .put("memberReason", JSONObject.NULL)

private fun BackendServer.activityJson(activity: Activity, viewer: User): JSONObject {
    val actor = users[activity.actorId]
    return JSONObject()
        .put("id", activity.id)
        .put("type", activity.type)
        .put("action", activity.action)
        .put("targetId", activity.targetId)
        .put("petId", activity.petId ?: JSONObject.NULL)
        .put("petName", activity.petId?.let { pets[it]?.name } ?: JSONObject.NULL)
        .put("actorId", activity.actorId)
        .put("actor", JSONObject().put("id", activity.actorId).put("nickname", actor?.nickname.orEmpty()).put("avatar", actor?.avatar.orEmpty()))
        .put("summary", activity.summary)
        .put("createdAt", activity.createdAt.iso())
        .put("read", isRead(activity, viewer))
}

// One's own entries never count as unread.
private fun isRead(activity: Activity, viewer: User) = activity.actorId == viewer.id || viewer.id in activity.readBy

private fun notificationJson(notification: Notification): JSONObject = JSONObject()
    .put("id", notification.id)
    .put("type", notification.type)
    .put("title", notification.title)
    .put("content", notification.content)
    .put("relatedType", notification.relatedType)
    .put("relatedId", notification.relatedId)
    .put("relatedFamilyId", notification.relatedFamilyId)
    .put("readAt", notification.readAt?.iso() ?: JSONObject.NULL)
    .put("createdAt", notification.createdAt.iso())

private fun BackendServer.managedRequest(call: Call): JoinRequest =
    joinRequests[call.param("id")]?.takeIf {
        it.applicant == call.user || it.target.has(call.user.id) || it.source.has(call.user.id)
    } ?: missing("申请不存在")

private fun JSONObject.decisions(): Map<String, String> {
    val array = optJSONArray("pets") ?: JSONArray()
    return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.associate { it.text("id") to it.text("decision") }
}

internal fun BackendServer.familyRoutes() {
    route("GET", "/families/current") { call -> familyJson(family(call), call.user) }

    route("POST", "/families/invitations") { call ->
        val family = family(call)
        if (family.role(call.user.id) !in setOf("OWNER", "ADMIN")) fail(403, 40300, "只有家庭主人或管理员可以更换邀请码")
        family.inviteCode = newInviteCode()
        JSONObject().put("familyId", family.id).put("inviteCode", family.inviteCode)
    }

    route("POST", "/families/switch") { call ->
        val target = families[call.body.text("familyId")]?.takeIf { it.has(call.user.id) } ?: fail(403, 40300, "你不是该家庭的成员")
        call.user.currentFamilyId = target.id
        familyJson(target, call.user)
    }

    route("PATCH", "/families/members/{id}") { call ->
        val family = family(call)
        if (family.role(call.user.id) != "OWNER") fail(403, 40300, "只有家庭主人可以修改成员角色")
        val member = family.members.firstOrNull { it.userId == call.param("id") } ?: missing("成员不存在")
        val role = call.body.text("role")
        if (role !in setOf("ADMIN", "MEMBER", "VIEWER")) invalid("请选择有效的角色")
        if (member.role == "OWNER") invalid("不能修改家庭主人的角色")
        member.role = role
        memberJson(member)
    }

    route("DELETE", "/families/members/{id}") { call ->
        val family = family(call)
        val member = family.members.firstOrNull { it.userId == call.param("id") } ?: missing("成员不存在")
        val allowed = when (family.role(call.user.id)) {
            "OWNER" -> member.role != "OWNER"
            "ADMIN" -> member.role in setOf("MEMBER", "VIEWER")
            else -> false
        }
        if (!allowed) fail(403, 40300, "无权移除该成员")
        users[member.userId]?.let { leaveFamily(family, it) }
        recordActivity(family, call.user, "MEMBER", "REMOVE", member.userId, null, "${users[member.userId]?.nickname.orEmpty()} 已被移出家庭")
        null
    }

    route("POST", "/families/join-preview") { call ->
        val target = familyByCode(call.body.text("code")) ?: invalid("邀请码无效或已过期")
        val owner = users[target.members.first { it.role == "OWNER" }.userId]
        val source = family(call)
        JSONObject()
            .put("family", JSONObject().put("id", target.id).put("name", target.name).put("memberCount", target.members.size))
            .put("owner", JSONObject().put("nickname", owner?.nickname.orEmpty()))
            .put("alreadyMember", target.has(call.user.id))
            .put("pets", JSONArray(pets.values.filter { it.familyId == source.id }.map { it.json(this, call.user) }))
    }

    route("POST", "/families/join") { call ->
        val user = call.user
        val target = familyByCode(call.body.text("code")) ?: invalid("邀请码无效或已过期")
        if (target.has(user.id)) fail(409, 40900, "你已经是该家庭的成员")
        if (joinRequests.values.any { it.applicant == user && it.target == target && it.status == "PENDING" }) {
            fail(409, 40900, "已提交过申请，请等待审核")
        }
        val source = family(call)
        val petIds = call.body.optJSONArray("petIds").strings().distinct()
        if (petIds.any { pets[it]?.familyId != source.id }) invalid("只能携带当前家庭的宠物")
        // Pets leave a family only with its owner's consent, unless the applicant owns it.
        val request = JoinRequest(newId("j"), user, source, target, petIds.isNotEmpty() && source.role(user.id) != "OWNER", petIds.map { JoinPet(it) })
        joinRequests[request.id] = request
        target.members.filter { it.role in setOf("OWNER", "ADMIN") }.forEach {
            notify(it.userId, "FAMILY_JOIN_REQUEST", "新的入家申请", "${user.nickname} 申请加入 ${target.name}", "join_request", request.id, target.id)
        }
        if (request.requiresSourceApproval) {
            source.members.filter { it.role == "OWNER" }.forEach {
                notify(it.userId, "FAMILY_PET_RELEASE_REQUEST", "宠物迁出申请", "${user.nickname} 想带宠物加入 ${target.name}", "join_request", request.id, source.id)
            }
        }
        requestJson(request)
    }

    route("GET", "/families/join-requests") { call ->
        val user = call.user
        JSONArray(joinRequests.values.reversed().filter {
            it.applicant == user || it.target.has(user.id) || (it.requiresSourceApproval && it.source.has(user.id))
        }.map { requestJson(it) })
    }

    route("PATCH", "/families/join-requests/{id}/review") { call ->
        val request = managedRequest(call)
        if (request.target.role(call.user.id) !in setOf("OWNER", "ADMIN")) fail(403, 40300, "只有家庭主人或管理员可以审核")
        if (request.status != "PENDING") fail(409, 40900, "申请已处理")
        val decisions = call.body.decisions()
        when (call.body.text("memberDecision")) {
            "APPROVE" -> {
                if (request.pets.any { decisions[it.petId] !in setOf("APPROVE", "REJECT") }) invalid("请为每只宠物选择是否接纳")
                request.pets.forEach { it.decision = decisions.getValue(it.petId) }
                request.status = "APPROVED"
                // The member joins at once; the pets move when the applicant confirms.
                if (!request.target.has(request.applicant.id)) request.target.members += Member(request.applicant.id, "MEMBER")
                recordActivity(request.target, request.applicant, "MEMBER", "JOIN", request.applicant.id, null, "${request.applicant.nickname} 加入了家庭")
                notify(request.applicant.id, "FAMILY_JOIN_APPROVED", "入家申请已通过", "${request.target.name} 已同意你的申请", "join_request", request.id, request.target.id)
            }
            "REJECT" -> {
                request.pets.forEach { it.decision = "REJECT" }
                request.status = "REJECTED"
                notify(request.applicant.id, "FAMILY_JOIN_REJECTED", "入家申请未通过", "${request.target.name} 拒绝了你的申请", "join_request", request.id, request.target.id)
            }
            else -> invalid("请选择同意或拒绝")
        }
        requestJson(request)
    }

    route("PATCH", "/families/join-requests/{id}/source-review") { call ->
        val request = managedRequest(call)
        if (request.source.role(call.user.id) != "OWNER") fail(403, 40300, "只有原家庭主人可以审核宠物迁出")
        if (!request.requiresSourceApproval || request.status !in setOf("PENDING", "APPROVED")) fail(409, 40900, "申请无需或已不能审核")
        val decisions = call.body.decisions()
        if (request.pets.any { decisions[it.petId] !in setOf("APPROVE", "REJECT") }) invalid("请为每只宠物选择是否同意迁出")
        request.pets.forEach { it.sourceDecision = decisions.getValue(it.petId) }
        notify(request.applicant.id, "FAMILY_PET_RELEASE_REVIEWED", "宠物迁出已审核", "${request.source.name} 已审核你的宠物迁出", "join_request", request.id, request.source.id)
        requestJson(request)
    }

    route("POST", "/families/join-requests/{id}/confirm") { call ->
        val request = managedRequest(call)
        if (request.applicant != call.user) fail(403, 40300, "只有申请人可以确认")
        if (request.status != "APPROVED") fail(409, 40900, "申请尚未通过")
        val moving = request.pets.filter { it.decision == "APPROVE" }
        if (request.requiresSourceApproval && moving.any { it.sourceDecision == "PENDING" }) fail(409, 40900, "宠物迁出还在等待原家庭主人审核")
        moving.filter { !request.requiresSourceApproval || it.sourceDecision == "APPROVE" }
            .mapNotNull { pets[it.petId]?.takeIf { pet -> pet.familyId == request.source.id } }
            .forEach { pet ->
                pet.familyId = request.target.id
                recordActivity(request.target, call.user, "PET", "JOIN", pet.id, pet.id, "${pet.name} 来到了这个家")
            }
        request.status = "CONFIRMED"
        call.user.currentFamilyId = request.target.id
        requestJson(request)
    }

    route("DELETE", "/families/join-requests/{id}") { call ->
        val request = managedRequest(call)
        if (request.applicant != call.user) fail(403, 40300, "只有申请人可以撤回")
        if (request.status != "PENDING") fail(409, 40900, "申请已处理，无法撤回")
        request.status = "WITHDRAWN"
        null
    }

    route("GET", "/families/activities") { call ->
        val user = call.user
        val all = activities.filter { it.familyId == family(call).id }.reversed()
        val filtered = all.filter {
            (call.query["type"].isNullOrBlank() || it.type == call.query["type"]) &&
                (call.query["petId"].isNullOrBlank() || it.petId == call.query["petId"]) &&
                (call.query["actorId"].isNullOrBlank() || it.actorId == call.query["actorId"])
        }
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: 20
        val from = (call.page() - 1) * limit
        val slice = filtered.drop(from).take(limit)
        JSONObject()
            .put("activities", JSONArray(slice.map { activityJson(it, user) }))
            .put("unreadCount", all.count { !isRead(it, user) })
            .put("filteredUnreadCount", filtered.count { !isRead(it, user) })
            .put("page", call.page())
            .put("limit", limit)
            .put("hasMore", from + slice.size < filtered.size)
    }

    route("POST", "/families/activities/{type}/{id}/read") { call ->
        val activity = activities.firstOrNull {
            it.familyId == family(call).id && it.type == call.param("type") && it.id == call.param("id")
        } ?: missing("动态不存在")
        activity.readBy += call.user.id
        null
    }

    route("GET", "/notifications") { call ->
        val mine = notifications.filter { it.userId == call.user.id }.reversed()
        call.paged(mine, call.pageSize(20), ::notificationJson).put("unreadCount", mine.count { it.readAt == null })
    }

    route("POST", "/notifications/{id}/read") { call ->
        val notification = notifications.firstOrNull { it.id == call.param("id") && it.userId == call.user.id } ?: missing("通知不存在")
        if (notification.readAt == null) notification.readAt = now()
        null
    }

    route("POST", "/notifications/read-all") { call ->
        notifications.filter { it.userId == call.user.id && it.readAt == null }.forEach { it.readAt = now() }
        null
    }

    route("GET", "/notifications/unread-count") { call ->
        JSONObject().put("count", notifications.count { it.userId == call.user.id && it.readAt == null })
    }
}
