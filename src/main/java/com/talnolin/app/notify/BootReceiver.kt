/*
 * Re-queues reminder notifications after a boot or an app update. onReceive filters the broadcast
 * action and runs reschedule on an IO coroutine. reschedule restores the session, reads the user's
 * notification preferences, fetches upcoming reminders and passes them to
 * ReminderNotifier.schedule.
 */
package com.talnolin.app.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.talnolin.app.data.TalnoLinApi
import com.talnolin.app.data.nullableString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 开机或应用更新后重新排定提醒：恢复会话后拉取即将到来的提醒，
 * 交给 ReminderNotifier.schedule 重新排队。会话无法恢复时直接退出。
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        Log.w(TAG, "onReceive action=$action")
        if (
            action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED &&
            action != "android.intent.action.QUICKBOOT_POWERON"
        ) return

        // goAsync keeps the broadcast alive after onReceive returns. The finally block calls
        // finish even when reschedule throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                reschedule(context.applicationContext)
            } finally {
                pending.finish()
            }
        }
    }

    private suspend fun reschedule(context: Context) {
        try {
            val api = TalnoLinApi(context)
            val restored = api.restoreSession()
            Log.w(TAG, "reschedule: restoreSession=$restored")
            if (!restored) return
            // 通知偏好从 me() 读取；读取失败时使用默认值，不影响排队本身
            val user = runCatching { api.me().optJSONObject("user") }.getOrNull()
            // If me() fails or has no user object, the defaults are push enabled, 0 lead minutes
            // and null quiet hours.
            val pushEnabled = user?.optBoolean("pushEnabled", true) ?: true
            val leadMinutes = user?.optInt("reminderLeadMinutes", 0) ?: 0
            val quietStart = user?.nullableString("quietStart")
            val quietEnd = user?.nullableString("quietEnd")
            val items = api.upcomingReminders()
            Log.w(TAG, "reschedule: upcoming=${items.size}")
            ReminderNotifier(context).schedule(items, pushEnabled, leadMinutes, quietStart, quietEnd)
            Log.w(TAG, "reschedule: done")
        } catch (cause: Exception) {
            Log.w(TAG, "reschedule failed", cause)
        }
    }

    companion object {
        private const val TAG = "TalnoLinBoot"
    }
}
