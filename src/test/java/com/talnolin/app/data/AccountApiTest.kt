/*
 * Exercises TalnoLinApi account calls against the backend returned by Host.setUp: registration and
 * login, token refresh, saved sessions, password reset, profile settings and the avatar. Each test
 * builds its own TalnoLinApi and registers a new phone through registerNew, so no two tests share
 * an account. The session is kept in SessionVault, keyed by the backend's base URL. That shared
 * storage is how a second TalnoLinApi instance can restore the first one's login, or fail to once
 * the session is revoked or logged out.
 */
package com.talnolin.app.data

import android.net.Uri
import com.talnolin.stubs.BackendServer
import com.talnolin.stubs.Host
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountApiTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendServer

    @Before
    fun setUp() {
        // Kept for calls that reach into the server: its base URL, expiring access tokens and
        // reading sent reset codes.
        backend = Host.setUp()
    }

    /**
     * Runs a call that is expected to fail and returns its ApiFailure. If the call succeeds,
     * casting the null result fails the test.
     */
    private fun failure(block: suspend () -> Unit): ApiFailure =
        runCatching { runBlocking { block() } }.exceptionOrNull() as ApiFailure

    @Test
    fun registeredAccountLogsInWithItsPasswordOnly() = runBlocking {
        val api = TalnoLinApi(context)
        val phone = api.registerNew("小林")
        val me = api.me()
        assertEquals("小林", me.getJSONObject("user").getString("nickname"))
        // verifiedIdentity pairs the user id with the family id, the same two ids that me()
        // reports.
        assertEquals(me.getJSONObject("user").getString("id") to me.getJSONObject("family").getString("id"), api.verifiedIdentity())
        // A wrong password surfaces the server's message in the failure.
        assertEquals("手机号或密码错误", failure { api.login(phone, "wrong12345") }.message)
        api.login(phone, PASSWORD)
        assertEquals(phone, api.me().getJSONObject("user").getString("phone"))
    }

    @Test
    fun expiredAccessTokenIsRefreshedThroughTheCookie() = runBlocking {
        val api = TalnoLinApi(context)
        api.registerNew()
        val before = SessionVault(context, backend.baseUrl()).load()!!
        // Only the access token is expired, so me() must refresh through the stored cookie to
        // succeed.
        backend.expireAccessTokens()
        api.me()
        // The refresh saved a new token and the rotated cookie.
        val after = SessionVault(context, backend.baseUrl()).load()!!
        assertNotEquals(before.first, after.first)
        assertNotEquals(before.second, after.second)
    }

    @Test
    fun savedSessionRestoresUntilRevokedOrLoggedOut() = runBlocking {
        val api = TalnoLinApi(context)
        val phone = api.registerNew()
        // A new instance stands for the next app start.
        assertTrue(TalnoLinApi(context).restoreSession())
        // Revoking the only session on the server makes a new restore fail and also empties the
        // vault.
        api.revokeSession(api.sessions().single().id)
        assertFalse(TalnoLinApi(context).restoreSession())
        assertNull(SessionVault(context, backend.baseUrl()).load())

        api.login(phone, PASSWORD)
        // After logout the same instance gets 401, and a new instance finds nothing to restore.
        assertTrue(api.logout())
        assertEquals(401, failure { api.me() }.status)
        assertFalse(TalnoLinApi(context).restoreSession())
    }

    @Test
    fun passwordIsResetWithTheSentCode() = runBlocking {
        val api = TalnoLinApi(context)
        val phone = api.registerNew()
        api.sendPasswordResetCode(phone)
        // lastCode reads the code the backend recorded for this phone. After the reset, the old
        // password gets 401.
        assertEquals("密码已重置，请使用新密码登录", api.resetPassword(phone, backend.lastCode(phone)!!, "newpass99"))
        assertEquals(401, failure { api.login(phone, PASSWORD) }.status)
        api.login(phone, "newpass99")
    }

    @Test
    fun profileAndNotificationPreferencesAreSaved() = runBlocking {
        val api = TalnoLinApi(context)
        api.registerNew()
        api.saveUserProfile("新昵称", "lin@example.com")
        // Lead minutes and quiet hours as HH:mm strings come back from me() as they were sent.
        api.saveNotificationPrefs(30, "22:00", "07:30")
        api.savePushEnabled(false)
        val user = api.me().getJSONObject("user")
        assertEquals("新昵称", user.getString("nickname"))
        assertEquals("lin@example.com", user.getString("email"))
        assertEquals(30, user.getInt("reminderLeadMinutes"))
        assertEquals("22:00" to "07:30", user.getString("quietStart") to user.getString("quietEnd"))
        assertFalse(user.getBoolean("pushEnabled"))
    }

    @Test
    fun uploadedAvatarIsSavedAndDecodes() = runBlocking {
        val api = TalnoLinApi(context)
        api.registerNew()
        // A 64 by 48 PNG written to the cache directory and uploaded through a file URI. The
        // returned URL is what the profile stores.
        val file = File(context.cacheDir, "avatar.png").apply { writeBytes(png(64, 48)) }
        val url = api.uploadUserAvatar(Uri.fromFile(file))
        api.saveUserAvatar(url)
        assertEquals(url, api.me().getJSONObject("user").getString("avatar"))
        // avatar() downloads and decodes the image, and its size survives the round trip.
        val bitmap = api.avatar(url)!!
        assertEquals(64 to 48, bitmap.width to bitmap.height)
    }
}
