/*
 * Runs an action on the IO dispatcher under the mutex, skipped if the identity changed or sync is
 * disabled; failures set messages only while the scope stays current.
 */
package com.talnolin.app.calendar

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock

internal suspend fun TalnoLinCalendar.scheduleBody(
    scope: String,
    allowDisabled: Boolean,
    action: (String) -> Unit
) {
    try {
        mutex.withLock {
            // Checked inside the lock, since the identity can change between scheduling and
            // acquiring it.
            if (identity() != scope) return@withLock
            if (!allowDisabled && !store.enabled(scope)) return@withLock
            withContext(Dispatchers.IO) {
                action(scope)
            }
        }
    } catch (cause: CancellationException) {
        throw cause
    } catch (required: CalendarSelectionRequired) {
        if (identity() == scope) {
            calendarSelectionCandidates = required.candidates
            message = "请选择要用于当前账号和家庭的栖侣日历。"
        }
    } catch (cause: Exception) {
        if (identity() == scope) {
            message = "系统日历同步未完成，可在设置中重新同步。"
        }
    }
}
