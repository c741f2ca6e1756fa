package com.talnolin.app.data

import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @Test
    fun onlyUnauthorizedAndForbiddenEndTheSession() {
        assertTrue(shouldClearSession(401) && shouldClearSession(403))
        assertFalse(shouldClearSession(400) || shouldClearSession(404) || shouldClearSession(500))
    }

    @Test
    fun savedSessionSurvivesNewInstanceUntilLogout() {
        val context = RuntimeEnvironment.getApplication()
        // A port nothing listens on: every request fails with an IOException, not a status.
        val base = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        assertFalse(runBlocking { TalnoLinApi(context, base).restoreSession() })

        SessionVault(context, base).save("token", "ph_rt=abc")
        // A fresh instance finds the saved session; an unreachable refresh keeps it.
        assertTrue(runBlocking { TalnoLinApi(context, base).restoreSession() })
        assertEquals("token" to "ph_rt=abc", SessionVault(context, base).load())
        assertNull(SessionVault(context, "$base/other").load())

        // Logout wipes the saved session even when the server cannot be reached.
        assertFalse(runBlocking { TalnoLinApi(context, base).logout() })
        assertFalse(runBlocking { TalnoLinApi(context, base).restoreSession() })
    }
}
