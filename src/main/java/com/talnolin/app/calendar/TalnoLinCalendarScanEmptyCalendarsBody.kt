/*
 * Refreshes empty calendars under the shared mutex, logging failures instead of propagating them.
 */
package com.talnolin.app.calendar

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

internal suspend fun TalnoLinCalendar.scanEmptyCalendarsBody() {
    try {
        mutex.withLock { refreshEmptyCalendars() }
    } catch (cause: CancellationException) {
        // Rethrown so cancellation still stops the coroutine.
        throw cause
    } catch (cause: Exception) {
        Log.e("TalnoLinCalendar", "Empty calendar scan failed", cause)
    }
}
