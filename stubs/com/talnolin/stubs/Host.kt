// Stands in for the device around the app when it runs under Robolectric on the JVM (tests and
// the start): it starts the stand-in backend, points the app's base URL setting at it and gives
// the JDK's HttpURLConnection the PATCH method Android's own stack has.
package com.talnolin.stubs

import com.talnolin.app.BuildConfig
import java.lang.reflect.Field

object Host {
    private var server: BackendServer? = null

    /**
     * Call first in each test (its @Before) and in the start: the backend starts once per class
     * loader; the returned server also gives the verification codes it sent.
     */
    @Synchronized
    fun setUp(): BackendServer = server ?: startBackend()

    private fun startBackend(): BackendServer {
        allowPatch()
        val started = BackendServer().start()
        System.setProperty("talnolin.api.base", started.baseUrl())
        // BuildConfig reads the setting once; a class that loaded it earlier would leave the app
        // talking to another place than this server.
        check(BuildConfig.API_BASE_URL == started.baseUrl()) { "BuildConfig was read before Host.setUp(): ${BuildConfig.API_BASE_URL}" }
        server = started
        return started
    }

    // The JDK checks the method against the private static array HttpURLConnection.methods, which
    // java.base does not open to reflection; Unsafe (module jdk.unsupported) still reaches it.
    // The array keeps its length and identity, so its unused TRACE slot takes PATCH.
    private fun allowPatch() {
        val unsafeClass = Class.forName("sun.misc.Unsafe")
        val unsafe = unsafeClass.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        // forName initialises the class, so the array is already in place.
        val field = Class.forName("java.net.HttpURLConnection").getDeclaredField("methods")
        val base = unsafeClass.getMethod("staticFieldBase", Field::class.java).invoke(unsafe, field)
        val offset = unsafeClass.getMethod("staticFieldOffset", Field::class.java).invoke(unsafe, field) as Long
        @Suppress("UNCHECKED_CAST")
        val methods = unsafeClass.getMethod("getObject", Any::class.java, Long::class.javaPrimitiveType).invoke(unsafe, base, offset) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }
}
