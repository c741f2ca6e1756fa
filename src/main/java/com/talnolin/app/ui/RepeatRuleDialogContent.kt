/*
 * Renders the repeat-rule editor: a fixed title row with a close button, a scrollable body of
 * frequency, interval, weekday and error controls, an optional preview, and cancel and confirm
 * buttons. Every control writes into the shared `edit` state, and confirm hands its value at click
 * time to `onConfirm`. Weekday picks are also copied into `rememberedWeekdays`. That copy lets
 * `onFrequencyChanged` restore a weekly selection after the user switches to another frequency and
 * back.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.talnolin.app.data.RepeatRulePreviewLines
import com.talnolin.app.data.repeatWeekdaysForEdit

/**
 * Holds no Compose state of its own; the two `MutableState` parameters are owned by the caller and
 * are both read and written here, while the plain values are snapshots supplied by the caller.
 */
internal class RepeatRuleDialogContent(
    private val preview: RepeatRulePreviewLines,
    private val tagPrefix: String,
    private val close: () -> Unit,
    private val visibility: RepeatRuleVisibility,
    private val selectedWeekdays: Set<Int>,
    private val enabled: Boolean,
    private val rememberedWeekdays: MutableState<Set<Int>>,
    private val currentError: String,
    private val firstDueAt: String,
    private val date: String,
    private val time: String,
    private val unit: String,
    private val edit: MutableState<RepeatRuleEdit>,
    private val onConfirm: (RepeatRuleEdit) -> Unit,
    private val canConfirm: Boolean,
) {
    @Composable
    fun Content() {
        // The scroll position is remembered, so recomposition keeps it instead of jumping back to
        // the top.
        var scrollState = rememberScrollState()

        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth().padding(start = Space.medium, top = Space.small, end = Space.small), verticalAlignment = Alignment.CenterVertically) {
                Text(text = "重复规则", color = Brand.ink, style = Type.title, modifier = Modifier.weight(1f))
                IconButton(onClick = close, modifier = Modifier.size(48.dp).semantics(mergeDescendants = false) { contentDescription = "关闭重复规则" }, content = { RepeatRuleIcon(name = "close", color = Brand.ink, contentDescription = "关闭重复规则") })
            }
            // `weight(1f, fill = false)` lets the body shrink to its content yet yield space when
            // tall, so the title row and the button row stay visible and only this column scrolls.
            Column(modifier = Modifier.weight(1f, fill = false).fillMaxWidth().verticalScroll(scrollState).padding(horizontal = Space.small), verticalArrangement = Arrangement.spacedBy(Space.medium)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.small)) {
                    val frequency = edit.value.frequency
                    RepeatFrequencyWheel(
                        selectedFrequency = frequency,
                        enabled = enabled,
                        modifier = Modifier.weight(1f).testTag("$tagPrefix-repeat-frequency-wheel"),
                        onSelect = remember(rememberedWeekdays, date, time) { { next: String -> onFrequencyChanged(date, time, edit, rememberedWeekdays, next) } },
                    )
                    // The unkeyed lambda still sees the latest interval because it reads
                    // `edit.value` when invoked, not when created.
                    if (visibility.intervalControls) RepeatIntervalStepper(value = edit.value.interval, unit = unit, enabled = enabled, modifier = Modifier.width(176.dp).testTag("$tagPrefix-interval-stepper"), onStep = remember { { value: Int -> edit.value = edit.value.copy(interval = stepRepeatInterval(edit.value.interval, value)) } })
                }
                if (visibility.weekdays) {
                    Text(text = "提醒日（可多选，至少 1 个）", color = Brand.muted, style = Type.small)
                    // Toggles against the `selectedWeekdays` snapshot, so the key makes the lambda
                    // rebuild whenever the caller passes a new set. For example, {1,3} toggling 3
                    // gives {1}, and toggling 5 gives {1,3,5}.
                    val onWeekdayToggle = remember(selectedWeekdays, rememberedWeekdays) {
                        { weekday: Int ->
                            val current = selectedWeekdays
                            val updated = if (weekday in current) current - weekday else current + weekday
                            edit.value = edit.value.copy(weekdays = updated)
                            // Mirrors the selection so a later switch away from WEEKLY and back
                            // can restore it.
                            rememberedWeekdays.value = updated
                        }
                    }
                    RepeatWeekdayRow(selectedWeekdays, enabled, tagPrefix, onWeekdayToggle)
                }
                if (currentError.isNotBlank()) RepeatRuleError(currentError, Modifier.testTag("$tagPrefix-dialog-repeat-error"))
                // The hint appears only while no first due date is set and a repeating frequency
                // is chosen.
                if (firstDueAt.isBlank() && edit.value.frequency != "NONE") Text(text = "请先选择首次提醒日期", color = Brand.muted, style = Type.small)
            }
            if (visibility.preview) RepeatPreviewLines(preview, "$tagPrefix-dialog", Modifier.fillMaxWidth().padding(horizontal = Space.small, vertical = Space.small))
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = Space.medium, vertical = Space.small), horizontalArrangement = Arrangement.spacedBy(Space.small), verticalAlignment = Alignment.CenterVertically) {
                PetActionButton(onClick = close, modifier = Modifier.weight(1f).heightIn(min = 48.dp)) { Text(text = "取消") }
                // Reads `edit.value` at click time, so the confirmed edit includes every change
                // made since the last recomposition.
                Button(onClick = remember(onConfirm) { { onConfirm(edit.value) } }, enabled = canConfirm, modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("$tagPrefix-repeat-confirm"), shape = RoundedCornerShape(Radius.control), colors = ButtonDefaults.buttonColors(containerColor = Brand.orange, contentColor = Brand.onAccent, disabledContainerColor = Brand.line, disabledContentColor = Brand.muted), content = { Text(text = "确定", style = Type.bodyStrong) })
            }
        }
    }
}

// Switching frequency keeps the weekly selection around, so returning to WEEKLY restores it
// or falls back to the weekday of the first due date.
private fun onFrequencyChanged(date: String, time: String, edit: MutableState<RepeatRuleEdit>, rememberedWeekdays: MutableState<Set<Int>>, next: String) {
    val current = edit.value.frequency
    // Re-selecting the same frequency is a no-op, so the remembered weekdays are not overwritten.
    if (next == current) return
    // When leaving WEEKLY, the live selection is the best source; otherwise the last remembered
    // one is.
    val previousWeekday = if (current == "WEEKLY") edit.value.weekdays else rememberedWeekdays.value
    // Saved before `edit` is replaced below, so the selection survives even if the new edit drops
    // it.
    if (current == "WEEKLY") rememberedWeekdays.value = edit.value.weekdays
    // The priority runs as follows. A non-WEEKLY target keeps the edit's weekdays as they are. A
    // WEEKLY target prefers the edit's own weekdays, then the earlier ones, and only then derives
    // a set from the date and time. In that last case a time of "09:30" is passed as "09:30:00"
    // with a fixed +08:00 offset.
    val nextWeekdays = when {
        next != "WEEKLY" -> edit.value.weekdays
        edit.value.weekdays.isNotEmpty() -> edit.value.weekdays
        previousWeekday.isNotEmpty() -> previousWeekday
        else -> repeatWeekdaysForEdit("WEEKLY", emptySet(), "$date" + "T" + "$time:00+08:00")
    }
    edit.value = repeatRuleFrequencyEdit(edit = edit.value, frequency = next, weekdays = nextWeekdays)
}
