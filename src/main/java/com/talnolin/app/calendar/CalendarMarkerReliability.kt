/*
 * Records once whether markers are reliable; the first probe's result is kept and later calls skip
 * probing.
 */
package com.talnolin.app.calendar

internal class CalendarMarkerReliability {
    @Volatile
    var reliable: Boolean? = null
        private set

    @Synchronized
    fun observeFirstWrite(probe: () -> Boolean) {
        // Null means not yet probed; if probe throws, the value stays null and the next call
        // probes again.
        if (reliable == null) {
            reliable = probe()
        }
    }
}
