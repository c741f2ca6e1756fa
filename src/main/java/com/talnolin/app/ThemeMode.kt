/*
 * Normalises a stored theme setting and turns it into a dark or light decision.
 */
package com.talnolin.app

object ThemeMode {
    const val SYSTEM = "system"
    const val DARK = "dark"
    const val LIGHT = "light"

    /**
     * A null or unknown saved value falls back to the legacy flag: true gives DARK, otherwise
     * SYSTEM.
     */
    fun migrate(savedMode: String?, legacyDark: Boolean): String =
        when (savedMode) {
            SYSTEM, DARK, LIGHT -> savedMode
            else -> if (legacyDark) DARK else SYSTEM
        }

    /**
     * Any mode other than DARK or LIGHT follows systemDark.
     */
    fun resolve(mode: String, systemDark: Boolean): Boolean =
        when (mode) {
            DARK -> true
            LIGHT -> false
            else -> systemDark
        }
}
