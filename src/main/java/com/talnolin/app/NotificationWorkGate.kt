/*
 * Issues epoch tickets for notification work; invalidate or an open context change makes tickets
 * stale, and finish reports whether other reserved work remains.
 */
package com.talnolin.app

class NotificationWorkGate {
    private var epoch = 0L
    private var pending = 0
    private var contextChanges = 0
    /**
     * With queue false, a reservation is refused while any work is pending.
     */
    fun reserve(queue: Boolean): Long? =
        if (contextChanges == 0 && (queue || pending == 0)) { pending++; epoch } else null
    fun isCurrent(ticket: Long): Boolean =
        contextChanges == 0 && ticket == epoch
    fun finish(ticket: Long): Boolean? =
        if (isCurrent(ticket)) --pending != 0 else null
    fun invalidate() {
        epoch++
        pending = 0
    }
    fun beginContextChange() {
        contextChanges++
    }
    fun endContextChange() {
        contextChanges--
    }
}
