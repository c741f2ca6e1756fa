// Stands in for the backend's accounts: registration, password login, access tokens with the
// rotating ph_rt refresh cookie, device sessions, SMS verification codes (logged instead of
// sent), the profile at /users/me and the legal texts (read from stubs/legal.json).
package com.talnolin.stubs

import java.io.File
import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

internal class User(val id: String, val phone: String, var password: String, var nickname: String) {
    var email: String? = null
    var avatar = ""
    var pushEnabled = true
    var reminderLeadMinutes = 0
    var quietStart: String? = null
    var quietEnd: String? = null
    var phoneVerified = false
    var currentFamilyId = ""
    val createdAt: OffsetDateTime = now()

    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("phone", phone)
        .put("nickname", nickname)
        .put("email", email ?: JSONObject.NULL)
        .put("avatar", avatar)
        .put("pushEnabled", pushEnabled)
        .put("reminderLeadMinutes", reminderLeadMinutes)
        .put("quietStart", quietStart ?: JSONObject.NULL)
        .put("quietEnd", quietEnd ?: JSONObject.NULL)
        .put("phoneVerified", phoneVerified)
        .put("createdAt", createdAt.iso())
}

internal class Session(val id: String, val user: User, var refreshToken: String, val device: String) {
    val createdAt: OffsetDateTime = now()
    var lastActiveAt: OffsetDateTime = createdAt
    var revoked = false
}

internal class AccessToken(val session: Session, var expiresAt: Instant)

internal class VerificationCode(val code: String, val sentAt: Instant, val expiresAt: Instant)

private const val ACCESS_TOKEN_SECONDS = 2 * 60 * 60L
private const val REFRESH_COOKIE_SECONDS = 30 * 24 * 60 * 60L
private const val CODE_SECONDS = 5 * 60L
private const val CODE_COOLDOWN_SECONDS = 60L
private val phonePattern = Regex("^1[3-9][0-9]{9}$")
private val passwordPattern = Regex("^(?=.*[A-Za-z])(?=.*[0-9]).{8,64}$")
private val clockPattern = Regex("^([01][0-9]|2[0-3]):[0-5][0-9]$")

internal fun BackendServer.authenticate(call: Call) {
    val token = call.header("Authorization").removePrefix("Bearer ").trim()
    val access = accessTokens[token]
    if (access == null || access.session.revoked || access.expiresAt.isBefore(Instant.now())) {
        fail(401, 40100, "登录已失效，请重新登录")
    }
    access.session.lastActiveAt = now()
    call.signIn(access.session)
}

private fun BackendServer.issueAccess(call: Call, session: Session): JSONObject {
    val token = secret()
    accessTokens[token] = AccessToken(session, Instant.now().plusSeconds(ACCESS_TOKEN_SECONDS))
    call.setCookies += "ph_rt=${session.refreshToken}; Path=/; Max-Age=$REFRESH_COOKIE_SECONDS; HttpOnly"
    call.signIn(session)
    return JSONObject().put("accessToken", token).put("expiresIn", ACCESS_TOKEN_SECONDS).put("user", session.user.json())
}

private fun BackendServer.openSession(call: Call, user: User): JSONObject {
    val session = Session(newId("s"), user, secret(), call.header("User-Agent").ifBlank { "未知设备" })
    sessions[session.id] = session
    return issueAccess(call, session)
}

private fun BackendServer.sendCode(phone: String) {
    val last = codes[phone]
    if (last != null && last.sentAt.plusSeconds(CODE_COOLDOWN_SECONDS).isAfter(Instant.now())) {
        fail(429, 42900, "验证码发送太频繁，请稍后再试")
    }
    val code = digits(6)
    codes[phone] = VerificationCode(code, Instant.now(), Instant.now().plusSeconds(CODE_SECONDS))
    // No SMS can leave this machine: whoever runs the stand-in reads the code here or through lastCode.
    println("[backend] verification code for $phone: $code")
}

private fun BackendServer.checkCode(phone: String, code: String) {
    val sent = codes[phone]
    if (sent == null || sent.expiresAt.isBefore(Instant.now()) || sent.code != code.trim()) invalid("验证码错误或已过期")
    codes.remove(phone)
}

private fun checkPassword(password: String) {
    if (!passwordPattern.matches(password)) invalid("密码需为8～64位，并同时包含字母和数字")
}

private fun BackendServer.revokeSession(session: Session) {
    session.revoked = true
    accessTokens.values.removeIf { it.session == session }
}

internal fun BackendServer.accountRoutes() {
    route("POST", "/auth/register", public = true) { call ->
        val phone = call.body.required("phone", "请输入正确的手机号")
        if (!phonePattern.matches(phone)) invalid("请输入正确的手机号")
        val password = call.body.optString("password")
        checkPassword(password)
        val nickname = call.body.required("nickname", "请填写昵称")
        if (nickname.length > 20) invalid("昵称最多20个字")
        if (users.values.any { it.phone == phone }) fail(409, 40900, "该手机号已注册，请直接登录")
        // An invite code must be valid before anything is created.
        val invited = call.body.textOrNull("inviteCode")?.let { code ->
            familyByCode(code) ?: invalid("邀请码无效或已过期")
        }
        val user = User(newId("u"), phone, password, nickname)
        users[user.id] = user
        createFamily(user)
        if (invited != null) {
            invited.members += Member(user.id, "MEMBER")
            user.currentFamilyId = invited.id
            recordActivity(invited, user, "MEMBER", "JOIN", user.id, null, "${user.nickname} 加入了家庭")
        }
        openSession(call, user)
    }

    route("POST", "/auth/login", public = true) { call ->
        val account = call.body.text("account")
        val user = users.values.firstOrNull { it.phone == account }
        if (user == null || user.password != call.body.optString("password")) fail(401, 40101, "手机号或密码错误")
        openSession(call, user)
    }

    route("POST", "/auth/refresh", public = true) { call ->
        val cookie = call.cookie("ph_rt")
        val session = sessions.values.firstOrNull { !it.revoked && cookie.isNotEmpty() && it.refreshToken == cookie }
            ?: fail(401, 40101, "登录已过期，请重新登录")
        // Each refresh rotates the cookie, so a copied old cookie stops working.
        session.refreshToken = secret()
        issueAccess(call, session)
    }

    route("POST", "/auth/logout", public = true) { call ->
        val token = call.header("Authorization").removePrefix("Bearer ").trim()
        val cookie = call.cookie("ph_rt")
        (accessTokens[token]?.session ?: sessions.values.firstOrNull { cookie.isNotEmpty() && it.refreshToken == cookie })
            ?.let { revokeSession(it) }
        call.setCookies += "ph_rt=; Path=/; Max-Age=0; HttpOnly"
        null
    }

    route("POST", "/auth/password-reset/send", public = true) { call ->
        val phone = call.body.text("phone")
        if (users.values.none { it.phone == phone }) missing("该手机号尚未注册")
        sendCode(phone)
        null
    }

    route("POST", "/auth/password-reset/confirm", public = true) { call ->
        val phone = call.body.text("phone")
        val user = users.values.firstOrNull { it.phone == phone } ?: missing("该手机号尚未注册")
        val password = call.body.optString("newPassword")
        checkPassword(password)
        checkCode(phone, call.body.text("code"))
        user.password = password
        // A reset ends every signed-in device of the account.
        sessions.values.filter { it.user == user }.forEach { revokeSession(it) }
        JSONObject().put("message", "密码已重置，请使用新密码登录")
    }

    route("POST", "/auth/phone-binding/send") { call ->
        sendCode(call.user.phone)
        null
    }

    route("POST", "/auth/phone-binding/confirm") { call ->
        checkCode(call.user.phone, call.body.text("code"))
        call.user.phoneVerified = true
        null
    }

    route("GET", "/users/me") { call ->
        val user = call.user
        val family = currentFamily(user)
        JSONObject()
            .put("user", user.json().put("role", family.role(user.id)))
            .put("family", JSONObject().put("id", family.id).put("name", family.name).put("role", family.role(user.id)))
            .put("families", JSONArray(familiesOf(user).map { JSONObject().put("id", it.id).put("name", it.name).put("role", it.role(user.id)) }))
    }

    route("PATCH", "/users/me") { call ->
        val user = call.user
        val body = call.body
        if (body.has("nickname")) {
            val nickname = body.required("nickname", "请填写昵称")
            if (nickname.length > 20) invalid("昵称最多20个字")
            user.nickname = nickname
        }
        if (body.has("email")) {
            val email = body.textOrNull("email")
            if (email != null && !email.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))) invalid("邮箱格式不正确")
            user.email = email
        }
        if (body.has("avatar")) user.avatar = body.text("avatar")
        if (body.has("pushEnabled")) user.pushEnabled = body.optBoolean("pushEnabled", user.pushEnabled)
        if (body.has("reminderLeadMinutes")) {
            val lead = body.optInt("reminderLeadMinutes", -1)
            if (lead !in 0..1440) invalid("提前提醒时间须为0～1440分钟")
            val start = body.textOrNull("quietStart")
            val end = body.textOrNull("quietEnd")
            if (listOfNotNull(start, end).any { !clockPattern.matches(it) }) invalid("免打扰时间格式应为HH:mm")
            if ((start == null) != (end == null)) invalid("请同时设置免打扰开始和结束时间")
            user.reminderLeadMinutes = lead
            user.quietStart = start
            user.quietEnd = end
        }
        user.json()
    }

    route("PATCH", "/users/me/password") { call ->
        if (call.user.password != call.body.optString("oldPassword")) invalid("原密码不正确")
        val password = call.body.optString("newPassword")
        checkPassword(password)
        call.user.password = password
        null
    }

    route("DELETE", "/users/me") { call ->
        val user = call.user
        if (user.password != call.body.optString("password")) invalid("密码不正确")
        sessions.values.filter { it.user == user }.forEach { revokeSession(it) }
        familiesOf(user).forEach { leaveFamily(it, user) }
        users.remove(user.id)
        null
    }

    route("GET", "/users/me/sessions") { call ->
        JSONArray(sessions.values.filter { it.user == call.user && !it.revoked }.map {
            JSONObject()
                .put("id", it.id)
                .put("device", it.device)
                .put("current", it == call.session)
                .put("createdAt", it.createdAt.iso())
                .put("lastActiveAt", it.lastActiveAt.iso())
        })
    }

    route("DELETE", "/users/me/sessions/{id}") { call ->
        val session = sessions[call.param("id")]?.takeIf { it.user == call.user && !it.revoked } ?: missing("设备会话不存在")
        revokeSession(session)
        null
    }

    route("GET", "/legal/current", public = true) {
        JSONObject(File("stubs/legal.json").readText())
    }
}
