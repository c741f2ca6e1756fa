/*
 * Renders the system-calendar sync settings as a Compose screen that reads its state from a
 * TalnoLinCalendar object and sends user actions back to it. Calendar permissions are requested
 * through activity-result launchers. Their callbacks ignore the result map and check
 * calendar.permitted() again, then either continue the pending action or call permissionDenied.
 * Three dialogs are shown purely from calendar state: clearCount, emptyCalendarConfirmation and a
 * non-empty calendarSelectionCandidates. The chosen calendar in the selection dialog is held
 * locally until confirmed. calendarAwareSave gives other forms a save action that waits for a
 * permission request to finish before saving.
 */
package com.talnolin.app.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.talnolin.app.calendar.TalnoLinCalendar
import com.talnolin.app.calendar.TalnoLinCalendarCandidate

/**
 * Read and write permissions are always requested together by every launcher in this code.
 */
private val calendarPermissions = arrayOf(
    Manifest.permission.READ_CALENDAR,
    Manifest.permission.WRITE_CALENDAR
)

// Whether the cleanup buttons fit side by side at this width and font scale.
internal fun calendarCleanupActionsInline(
    widthDp: Float,
    fontScale: Float
): Boolean = widthDp >= 280f * fontScale.coerceAtLeast(1f)

// Returns a save action that asks for calendar permission first when needed and saves once the request completes.
@Composable
internal fun calendarAwareSave(
    requestPermission: () -> Boolean,
    onSave: () -> Unit
): () -> Unit {
    // The launcher callback is registered once, so it reads onSave through this state holder to
    // call the latest callback rather than the one captured in the first composition.
    val currentOnSave = rememberUpdatedState(onSave)
    // Kept in rememberSaveable so a pending request survives activity recreation; the result
    // callback then still knows it should save.
    var requested by rememberSaveable { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // The grant result is not inspected, so the save runs whether permission was granted or
        // denied. The flag is cleared first so later taps work again.
        if (requested) {
            requested = false
            currentOnSave.value()
        }
    }
    // While a request is pending, further taps do nothing, so a double tap cannot launch two
    // permission dialogs or save twice.
    return {
        if (!requested) {
            // requestPermission returning true means a permission request should be made before
            // saving; false saves at once.
            if (requestPermission()) {
                requested = true
                launcher.launch(calendarPermissions)
            } else {
                onSave()
            }
        }
    }
}

/**
 * The floatingSave flag is passed through as switchAtStart, so the switch sits before the label
 * when it is true and after it otherwise.
 */
@Composable
internal fun ItemCalendarSwitch(
    checked: Boolean,
    enabled: Boolean,
    floatingSave: Boolean,
    onChange: (Boolean) -> Unit
) {
    InfoCard("系统日历") {
        FormSwitchRow("同步到系统日历", checked, enabled, floatingSave, onChange)
    }
}

@Composable
internal fun FormSwitchRow(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    switchAtStart: Boolean,
    onChange: (Boolean) -> Unit
) {
    // The switch is built once as a composable lambda so both placements share the same settings;
    // only one of the two calls below runs.
    val switchControl: @Composable () -> Unit = {
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            enabled = enabled
        )
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Space.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (switchAtStart) switchControl()
        Text(label, Modifier.weight(1f), style = Type.body)
        if (!switchAtStart) switchControl()
    }
}

@Composable
internal fun TalnoLinCalendarSettings(
    calendar: TalnoLinCalendar,
    interactive: Boolean = true
) {
    // Scans for empty calendars when the screen enters composition and again whenever a different
    // calendar instance is passed.
    LaunchedEffect(calendar) { calendar.scanEmptyCalendars() }
    // A null value means nothing is selected, which keeps the selection dialog's confirm button
    // disabled.
    var selectedCalendarId by rememberSaveable { mutableStateOf<Long?>(null) }
    // When the candidate list becomes empty, the stale selection is dropped so a later list does
    // not open with an old id preselected.
    LaunchedEffect(calendar.calendarSelectionCandidates) {
        if (calendar.calendarSelectionCandidates.isEmpty()) selectedCalendarId = null
    }
    val permissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Enabling goes ahead only if the re-check passes; a partial grant that permitted()
        // rejects goes to permissionDenied.
        if (calendar.permitted()) calendar.changeEnabled(true)
        else calendar.permissionDenied()
    }
    val cleanupPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Same re-check pattern as above, but a successful grant resumes the health cleanup
        // instead of enabling sync.
        if (calendar.permitted()) calendar.retryHealthCleanup()
        else calendar.permissionDenied()
    }
    // Turns sync on directly when permission is already held; otherwise sync is enabled only from
    // the permission launcher's callback after it is granted.
    fun authorize() {
        if (calendar.permitted()) calendar.changeEnabled(true)
        else permissions.launch(calendarPermissions)
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(Space.small),
        horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "同步到系统日历",
                modifier = Modifier.weight(1f),
                style = Type.body
            )
            // checked comes from calendar.enabled, so switching on does not change the switch
            // until changeEnabled(true) runs. Turning it off needs no permission.
            Switch(
                checked = calendar.enabled,
                onCheckedChange = { enabled ->
                    if (enabled) authorize() else calendar.changeEnabled(false)
                },
                enabled = interactive && !calendar.busy
            )
        }
        Text(
            "将当前家庭的健康、提醒和照护事项写入本机栖侣日历。关闭后保留已写入的事件。",
            style = Type.small
        )
        // Covers sync that is on but lacks permission, for example after permission was revoked in
        // system settings.
        if (interactive && calendar.enabled && !calendar.permitted()) {
            PetActionButton(
                onClick = { authorize() },
                enabled = !calendar.busy
            ) { Text("授权日历") }
        }
        // BoxWithConstraints provides the available width. At font scale 1.3 the threshold is 364
        // dp, so a 360 dp wide box stacks the buttons. A scale of 0.85 is raised to 1, giving a
        // threshold of 280 dp.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val inlineActions = calendarCleanupActionsInline(
                widthDp = maxWidth.value,
                fontScale = LocalDensity.current.fontScale
            )
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(Space.small),
                horizontalAlignment = Alignment.Start
            ) {
                // Only starts the preview. Events are removed later through confirmClear in the
                // dialog that appears while clearCount is non-null.
                PetActionButton(
                    onClick = { calendar.previewClear() },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    enabled = interactive && calendar.enabled && !calendar.busy
                ) { Text("清空已写入事件") }
                // Both branches show the same two buttons. The inline row splits the width by
                // weight, and the stacked branch gives each button the full width.
                if (inlineActions) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(Space.small),
                        verticalAlignment = Alignment.Top
                    ) {
                        PetActionButton(
                            onClick = { calendar.scanEmptyCalendars() },
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                            enabled = interactive && !calendar.busy && calendar.permitted()
                        ) { Text("扫描空栖侣日历") }
                        // Unlike scanning, this button stays enabled without permission, because a
                        // tap without permission starts the cleanup permission request and the
                        // cleanup resumes in its callback.
                        PetActionButton(
                            onClick = {
                                if (calendar.permitted()) {
                                    calendar.retryHealthCleanup()
                                } else {
                                    cleanupPermission.launch(calendarPermissions)
                                }
                            },
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                            enabled = interactive && !calendar.busy
                        ) { Text("继续清理baby和医疗日历") }
                    }
                } else {
                    // Stacked layout used when calendarCleanupActionsInline returns false; actions
                    // and enable rules match the inline row.
                    PetActionButton(
                        onClick = { calendar.scanEmptyCalendars() },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = interactive && !calendar.busy && calendar.permitted()
                    ) { Text("扫描空栖侣日历") }
                    PetActionButton(
                        onClick = {
                            if (calendar.permitted()) {
                                calendar.retryHealthCleanup()
                            } else {
                                cleanupPermission.launch(calendarPermissions)
                            }
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = interactive && !calendar.busy
                    ) { Text("继续清理baby和医疗日历") }
                }
            }
        }
        // The count and delete button appear only when the last scan found empty calendars;
        // deletion goes through the confirmation dialog below.
        if (calendar.emptyCalendars.isNotEmpty()) {
            Text(
                "有 ${calendar.emptyCalendars.size} 个空栖侣日历可清理",
                style = Type.small
            )
            PetActionButton(
                onClick = { calendar.previewEmptyCalendarCleanup() },
                enabled = interactive && !calendar.busy && calendar.permitted()
            ) { Text("删除空栖侣日历") }
        }
        if (calendar.busy) CircularProgressIndicator()
        // A blank message shows nothing, so status text appears only when the calendar object sets
        // it.
        if (calendar.message.isNotBlank()) Text(calendar.message, style = Type.small)
    }

    // The dialog exists only while clearCount is non-null. Tapping outside it calls cancelClear,
    // the same as the cancel button.
    calendar.clearCount?.let { count ->
        AlertDialog(
            onDismissRequest = { calendar.cancelClear() },
            title = { Text("清空系统日历事件") },
            text = { Text("将移除当前账号与家庭的 $count 条已核对事件。") },
            confirmButton = {
                TextButton({ calendar.confirmClear() }) { Text("清空") }
            },
            dismissButton = {
                TextButton({ calendar.cancelClear() }) { Text("取消") }
            }
        )
    }
    // The list is in a scrolling column so a long candidate list cannot push the explanation and
    // buttons off screen.
    calendar.emptyCalendarConfirmation?.let { candidates ->
        AlertDialog(
            onDismissRequest = { calendar.cancelEmptyCalendarCleanup() },
            title = { Text("删除空栖侣日历") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    candidates.forEach { candidate ->
                        Text("栖侣日历 #${candidate.id} · 事件数：${candidate.eventCount}")
                    }
                    // Gives the stop-on-first-failure rule to the user before confirming; the rule
                    // itself lives in the calendar's cleanup code.
                    Text("确认后逐条核对并删除空日历，遇到失败立即停止。")
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { calendar.confirmEmptyCalendarCleanup() },
                    enabled = interactive && !calendar.busy
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton({ calendar.cancelEmptyCalendarCleanup() }) { Text("取消") }
            }
        )
    }
    (if (calendar.calendarSelectionCandidates.isEmpty()) null else calendar.calendarSelectionCandidates)?.let { candidates ->
        AlertDialog(
                onDismissRequest = {
                    selectedCalendarId = null
                    calendar.cancelCalendarSelection()
                },
                title = { Text("选择要清理的栖侣日历") },
                text = {
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Rows are keyed by account.id. On confirm, the candidate whose id matches
                        // the selection is looked up; if it is no longer in the list, the tap does
                        // nothing.
                        candidates.forEach { candidate ->
                            Row(
                                Modifier.fillMaxWidth().clickable { selectedCalendarId = candidate.account.id },
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                RadioButton(
                                    selected = selectedCalendarId == candidate.account.id,
                                    onClick = { selectedCalendarId = candidate.account.id }
                                )
                                Column(
                                    Modifier.weight(1f),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    Text("栖侣日历 #${candidate.account.id}", style = Type.body)
                                    Text(
                                        "账号：${candidate.account.accountType} · 事件数：${candidate.eventCount}",
                                        style = Type.small
                                    )
                                    // A marker count above zero shows the marker-event reason;
                                    // zero shows that only the name matched the package prefix.
                                    Text(
                                        if (candidate.markerCount > 0) {
                                            "候选原因：找到当前账号和家庭的 ${candidate.markerCount} 条标记事件"
                                        } else {
                                            "候选原因：名称匹配当前 App 包名前缀；未找到当前账号和家庭的标记事件"
                                        },
                                        style = Type.small
                                    )
                                }
                            }
                        }
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            val selected = candidates.firstOrNull { selectedCalendarId == it.account.id }
                            selected?.let(calendar::selectCalendar)
                        },
                        enabled = interactive && !calendar.busy && selectedCalendarId != null
                    ) { Text("删除日历") }
                },
                dismissButton = {
                    TextButton({
                        // Clearing local state and the calendar's selection together means a
                        // reopened dialog starts with no calendar chosen.
                        selectedCalendarId = null
                        calendar.cancelCalendarSelection()
                    }) { Text("取消") }
                }
            )
        }
}
