package com.talnolin.app.calendar

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class TalnoLinCalendar {
    private fun selectCalendar(candidate: TalnoLinCalendarCandidate) = settingsAction {
        val scope = requireIdentity()
        if (!permitted()) error("Check failed.")
        // The store re-checks that the account scope and permission are unchanged before committing the claim.
        withContext(Dispatchers.IO) { store.claimCalendar(candidate, scope) { if (identity() != scope || !permitted()) error("Check failed.") } }
        cancelCalendarSelection()
        rebuild(scope)
    }

    private fun settingsAction(action: suspend () -> Unit) {
        appScope.launch {
            // Cancellation is rethrown so the launch ends as cancelled instead of showing an
            // error; the finally block refreshes settings and clears busy on every outcome.
            try { mutex.withLock { action() } } catch (e: CancellationException) { throw e } catch (_: CleanupDeltaUnderException) {
            } catch (e: CalendarSelectionRequired) { setCalendarSelectionCandidates(e.candidates); setMessage("请选择要用于当前账号和家庭的栖余日历。")
            } catch (e: Exception) {
                Log.e("TalnoLinCalendar", "Settings action stopped", e)
                // Permission is read again at failure time, so a revoked permission gets its own
                // message.
                setMessage(if (permitted()) "系统日历操作未完成，请重新核对后重试。" else "系统日历未授权或权限已撤销。应用内提醒仍可使用。")
            } finally { refreshSettings(); setBusy(false) }
        }
    }
}
