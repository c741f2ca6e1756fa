/*
 * Turns stored reminders into system alarms and posts the notification for a reminder. schedule
 * cancels the alarm of any reminder that is not due to fire, and otherwise sets a wake-up alarm at
 * the due time moved earlier by reminder days and lead minutes, then pushed out of any quiet
 * window. Alarms, tap intents and notifications are all keyed by the reminder id's hashCode, so a
 * later schedule, cancel or post for the same id acts on the earlier one. ensureChannel runs
 * before scheduling and before posting.
 */
package com.talnolin.app.notify

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.talnolin.app.MainActivity
import com.talnolin.app.R
import com.talnolin.app.data.Reminder
import com.talnolin.app.data.reminderTime
import java.time.Instant
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

class ReminderNotifier(private val context: Context) {
    /**
     * Looked up again on every access rather than cached.
     */
    private val alarmManager: AlarmManager
        get() = context.getSystemService(AlarmManager::class.java)!!

    fun ensureChannel() {
        val notificationManager = context.getSystemService(NotificationManager::class.java)!!
        // An existing channel is left as is, so changes to the name, description or importance
        // here never reach a channel that was already created.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) != null) return
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "照护提醒", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "疫苗、驱虫和日常照护的系统提醒"
            },
        )
    }

    /**
     * Only reminders in the given list are touched. Each one ends up either with an alarm or with
     * its alarm cancelled.
     */
    fun schedule(
        reminders: List<Reminder>,
        enabled: Boolean = true,
        leadMinutes: Int = 0,
        quietStart: String? = null,
        quietEnd: String? = null,
    ) {
        ensureChannel()
        if (!enabled) {
            // With notifications turned off, every listed reminder loses its alarm regardless of
            // status.
            reminders.forEach { cancel(it.id) }
            return
        }
        reminders.forEach { reminder ->
            if (reminder.status != "PENDING" || !reminder.notifyEnabled) {
                cancel(reminder.id)
                return@forEach
            }
            // dueAt must be an ISO date-time with an offset; a missing offset or bad text gives
            // null and the alarm is dropped.
            val due = runCatching {
                OffsetDateTime.parse(reminder.dueAt).toInstant().toEpochMilli()
            }.getOrNull()
            if (due == null) {
                cancel(reminder.id)
                return@forEach
            }
            // Days are fixed 24-hour blocks of milliseconds. For example, due at 09:00 with
            // reminderDays = 1 and leadMinutes = 30 gives 08:30 the day before, before any
            // quiet-window shift.
            val triggerAt = applyNotificationPrefs(
                base = due - reminder.reminderDays.toLong() * DAY_MS,
                leadMinutes = leadMinutes,
                quietStart = quietStart,
                quietEnd = quietEnd,
            )
            // A time that has already passed cancels the alarm instead of firing it late.
            if (triggerAt <= System.currentTimeMillis()) {
                cancel(reminder.id)
                return@forEach
            }
            // The same request code and FLAG_UPDATE_CURRENT mean rescheduling a reminder replaces
            // its earlier alarm and refreshes its extras.
            val pendingIntent = pendingIntent(reminder)
            // Exact alarms are used only on Android 12+ with the exact-alarm permission granted.
            // Older versions also take the inexact branch, whose firing time the system may delay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            }
        }
    }

    fun cancel(reminderId: String) {
        // This matches the alarm set by schedule because PendingIntent matching ignores extras,
        // and the component and request code are the same.
        alarmManager.cancel(pendingIntent(reminderId))
    }

    fun post(reminderId: String, title: String, petName: String, dueAt: String) {
        ensureChannel()
        val mainIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // The per-reminder request code keeps each notification's tap intent separate. SINGLE_TOP
        // reuses MainActivity when it is already on top.
        val contentIntent = PendingIntent.getActivity(
            context,
            reminderId.hashCode(),
            mainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Both parts give "pet · time", one part alone is used as is, and neither falls back to
        // the channel's label text.
        val summary = if (petName.isNotBlank() && dueAt.isNotBlank()) {
            "$petName · ${reminderTime(dueAt)}"
        } else {
            petName.ifBlank { if (dueAt.isNotBlank()) reminderTime(dueAt) else "照护提醒" }
        }
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_reminder)
            .setContentTitle(title)
            .setContentText(summary)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
        // Posting again for the same id replaces the shown notification rather than adding a
        // second one.
        context.getSystemService(NotificationManager::class.java)!!
            .notify(reminderId.hashCode(), notification)
    }

    private fun pendingIntent(reminder: Reminder): PendingIntent {
        val intent = Intent(context, ReminderAlarmReceiver::class.java).apply {
            putExtra(EXTRA_ID, reminder.id)
            putExtra(EXTRA_TITLE, reminder.title)
            putExtra(EXTRA_PET, reminder.petName)
            putExtra(EXTRA_DUE, reminder.dueAt)
        }
        return PendingIntent.getBroadcast(
            context,
            reminder.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Carries only the id, which is enough for cancel to match the alarm.
     */
    private fun pendingIntent(reminderId: String): PendingIntent {
        val intent = Intent(context, ReminderAlarmReceiver::class.java).apply {
            putExtra(EXTRA_ID, reminderId)
        }
        return PendingIntent.getBroadcast(
            context,
            reminderId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun applyNotificationPrefs(
        base: Long,
        leadMinutes: Int,
        quietStart: String?,
        quietEnd: String?,
    ): Long {
        var trigger = base - leadMinutes.toLong() * MINUTE_MS
        val start = quietStart?.let(::parseLocalTime)
        val end = quietEnd?.let(::parseLocalTime)
        // An unparseable time, a missing bound or equal start and end disables the quiet window.
        if (start != null && end != null && start != end) {
            val zone = ZoneId.systemDefault()
            val trigDt = Instant.ofEpochMilli(trigger).atZone(zone)
            val trigTime = trigDt.toLocalTime()
            // If start is before end, the window is the same day [start, end); otherwise it wraps
            // midnight and covers times from start onward or before end.
            val suppressed = if (start.isBefore(end)) {
                !trigTime.isBefore(start) && trigTime.isBefore(end)
            } else {
                !trigTime.isBefore(start) || trigTime.isBefore(end)
            }
            if (suppressed) {
                // Defer past the quiet window rather than staying inside it.
                val resumeDate = when {
                    start.isBefore(end) -> trigDt.toLocalDate()
                    // overnight window
                    // Before the wrap-around end (small hours) — stay on the same day;
                    trigTime.isBefore(start) -> trigDt.toLocalDate()
                    // after the quiet start (evening) — next day.
                    else -> trigDt.toLocalDate().plusDays(1)
                }
                // For example, with quiet hours 22:00–07:00, a trigger at 23:30 moves to 07:00 the
                // next day and one at 02:00 to 07:00 the same day. With 12:00–14:00, a trigger at
                // 13:00 moves to 14:00.
                trigger = ZonedDateTime.of(resumeDate, end, zone).toInstant().toEpochMilli()
            }
        }
        return trigger
    }

    /**
     * Accepts ISO times such as "22:00" or "22:00:30"; anything else is treated as unset.
     */
    private fun parseLocalTime(value: String): LocalTime? = runCatching { LocalTime.parse(value) }.getOrNull()

    companion object {
        private const val MINUTE_MS = 60_000L
        const val CHANNEL_ID = "pet_reminders"
        // The EXTRA keys are public so the receiving side can read the values put into the alarm
        // intent.
        const val EXTRA_ID = "reminder_id"
        const val EXTRA_TITLE = "reminder_title"
        const val EXTRA_PET = "reminder_pet"
        const val EXTRA_DUE = "reminder_due"
        private const val DAY_MS = 24L * 60L * 60L * 1000L
    }
}
