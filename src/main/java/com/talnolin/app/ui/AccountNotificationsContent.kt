/*
 * Renders the notification settings card: a push switch, a row of lead-time chips, a quiet-hours
 * switch with start and end time fields, and a save button. The push switch reports each change at
 * once through onTogglePush. Lead time and quiet hours live in caller-owned MutableState holders,
 * so edits stay local until the save button checks the time text and passes the values to
 * onSaveNotificationPrefs. Every control shares one enabled flag, so nothing can be edited while
 * any busy or saving flag is set.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.time.LocalTime

@Composable
internal fun AccountNotificationsContent(
    busy: Boolean,
    accountActionBusy: Boolean,
    notificationPrefsSaving: Boolean,
    onSaveNotificationPrefs: (Int, String?, String?) -> Unit,
    pushEnabled: Boolean,
    onTogglePush: (Boolean) -> Unit,
    leadMinutes: MutableState<Int>,
    quietEnabled: MutableState<Boolean>,
    quietStartText: MutableState<String>,
    quietError: MutableState<String>,
    quietEndText: MutableState<String>
) {
                        // Any one of the three flags locks every switch, chip, time field and the
                        // save button, so no edit can land while an account action or a save is in
                        // flight.
                        val controlsEnabled = !busy && !accountActionBusy && !notificationPrefsSaving
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(Space.page),
                            verticalArrangement = Arrangement.spacedBy(Space.small)
                        ) {
                            Text("推送管理", style = Type.cardTitle)
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(Radius.control))
                                    .background(Brand.ground)
                                    .heightIn(min = 62.dp)
                                    .padding(horizontal = Space.medium),
                                horizontalArrangement = Arrangement.spacedBy(Space.medium),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Surface(
                                    shape = RoundedCornerShape(Radius.small),
                                    color = Brand.orange.copy(alpha = 0.1f)
                                ) {
                                    Icon(
                                        Icons.Outlined.Notifications,
                                        contentDescription = null,
                                        tint = Brand.orange,
                                        modifier = Modifier.padding(Space.small)
                                    )
                                }
                                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    Text("系统推送", style = Type.body)
                                    Text("到期时通过系统通知提醒", color = Brand.muted, maxLines = 1, style = Type.small)
                                }
                                // Unlike the other settings, this switch writes no local state:
                                // checked always mirrors the pushEnabled parameter, so it only
                                // flips if the caller feeds back a new value after onTogglePush.
                                Switch(
                                    checked = pushEnabled,
                                    onCheckedChange = { onTogglePush(it) },
                                    enabled = controlsEnabled
                                )
                            }
                            Text("提醒提前量", color = Brand.muted, style = Type.small)
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(Space.small),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Each chip pairs a minute count with its label, and selection is
                                // plain equality against leadMinutes. A stored value outside 0,
                                // 10, 30 and 60 (say 15) leaves no chip selected until one is
                                // tapped.
                                listOf(0 to "准时", 10 to "10分", 30 to "30分", 60 to "60分").forEach { (minutes, label) ->
                                    FilterChip(
                                        selected = leadMinutes.value == minutes,
                                        onClick = { leadMinutes.value = minutes },
                                        label = { FilterChipLabel(label) },
                                        enabled = controlsEnabled
                                    )
                                }
                            }
                            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    Text("免打扰时段", style = Type.body)
                                    Text("该时段内到期的提醒会延后通知", color = Brand.muted, maxLines = 1, style = Type.small)
                                }
                                // Toggling only flips the local flag; the start and end text are
                                // kept when it is turned off, so turning it back on shows the
                                // earlier times again.
                                Switch(
                                    checked = quietEnabled.value,
                                    onCheckedChange = { quietEnabled.value = it },
                                    enabled = controlsEnabled
                                )
                            }
                            // The time fields and any error are composed only while quiet hours
                            // are on, which matches the save logic that ignores the times when
                            // they are off.
                            if (quietEnabled.value) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(Space.small),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The fallback time goes to TimeWheelField alongside the
                                    // current text. Each edit also clears quietError, so a stale
                                    // format message disappears as soon as the user changes either
                                    // time.
                                    TimeWheelField(
                                        label = "开始时间",
                                        value = quietStartText.value,
                                        fallback = LocalTime.of(22, 0),
                                        enabled = controlsEnabled,
                                        modifier = Modifier.weight(1f),
                                        onValueChange = { quietStartText.value = it; quietError.value = "" }
                                    )
                                    Text("至", color = Brand.muted, style = Type.small)
                                    TimeWheelField(
                                        label = "结束时间",
                                        value = quietEndText.value,
                                        fallback = LocalTime.of(8, 0),
                                        enabled = controlsEnabled,
                                        modifier = Modifier.weight(1f),
                                        onValueChange = { quietEndText.value = it; quietError.value = "" }
                                    )
                                }
                                // A blank message means no error; the save handler sets it to
                                // empty on success and to the format hint on failure.
                                if (quietError.value.isNotBlank()) {
                                    Text(quietError.value, color = Brand.danger, style = Type.small)
                                }
                            }
                            // Validation runs only when quiet hours are on, and both trimmed
                            // strings must be zero-padded 24-hour HH:mm. For example " 22:00 "
                            // passes after trimming, while "7:30" (one-digit hour) and "24:00"
                            // (hour above 23) both fail.
                            PetActionButton(
                                onClick = {
                                    val timeRegex = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")
                                    val valid = !quietEnabled.value || (timeRegex.matches(quietStartText.value.trim()) && timeRegex.matches(quietEndText.value.trim()))
                                    if (!valid) {
                                        // On failure nothing is sent to the caller; the message
                                        // shows under the time row because quiet hours must be on
                                        // to reach this branch.
                                        quietError.value = "免打扰时间格式应为 HH:mm（例如 22:00）"
                                    } else {
                                        quietError.value = ""
                                        // Lead minutes are always sent; the two times are sent
                                        // trimmed when quiet hours are on and as null when off, so
                                        // null tells the caller that quiet hours are disabled
                                        // rather than that a time is missing.
                                        onSaveNotificationPrefs(
                                            leadMinutes.value,
                                            if (quietEnabled.value) quietStartText.value.trim() else null,
                                            if (quietEnabled.value) quietEndText.value.trim() else null
                                        )
                                    }
                                },
                                enabled = controlsEnabled,
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // The label gets the saving flag, and the same flag disables the
                                // button through controlsEnabled, so a second save cannot start
                                // while one is pending.
                                SaveButtonLabel(notificationPrefsSaving)
                            }
                        }
}
