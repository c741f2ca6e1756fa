// The start (README): the stand-in backend on a free local port, the app's base URL setting
// pointed at it, the calendar provider stand-in registered, MainActivity launched in Robolectric;
// what the screen shows goes to target/start/ (screen.txt and screen.png). Run as a JUnit class
// that surefire's default includes leave out: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package com.talnolin.stubs

import android.os.Looper
import com.talnolin.app.Screen
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        Host.setUp()
        installSystemCalendarProvider(RuntimeEnvironment.getApplication())
        val screen = Screen()
        // The session restore runs before the first page shows.
        val end = System.currentTimeMillis() + 20_000
        while (screen.texts().isEmpty() || screen.has("正在恢复登录状态")) {
            if (System.currentTimeMillis() > end) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val out = File("target/start").apply { mkdirs() }
        File(out, "screen.txt").writeText(screen.texts().joinToString("\n") + "\n")
        screen.shot(File(out, "screen.png"))
        println("The start wrote ${out.absolutePath}/screen.txt and screen.png")
    }
}
