/*
 * Checks what HomeModel keeps across a restart. Each model() call builds a new model on the same
 * application and waits for its session restore, so a later instance reads what an earlier one
 * stored.
 */
package com.talnolin.app

import com.talnolin.app.HomeModelTesting.model
import com.talnolin.app.HomeModelTesting.signUp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The saved session and the theme; sign-in, registration, reset and home run through MainActivityTest. */
@RunWith(RobolectricTestRunner::class)
class HomeModelAuthTest {
    @Before
    fun startBackend() {
        HomeModelTesting.server
    }

    @Test
    fun aRestartFindsTheSavedSession() {
        signUp(model())
        assertTrue(model().signedIn)
    }

    @Test
    fun themeModeIsKept() {
        model().setThemeMode(ThemeMode.DARK)
        assertEquals(ThemeMode.DARK, model().themeMode)
        // An unknown mode name falls back to ThemeMode.SYSTEM and does not keep DARK.
        model().setThemeMode("sepia")
        assertEquals(ThemeMode.SYSTEM, model().themeMode)
    }
}
