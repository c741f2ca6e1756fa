/*
 * Builds the reminder repeat-rule editor: an entry row with a live preview and an error banner,
 * plus a dialog that edits a draft rule before handing it back. RepeatRuleControls turns its
 * string inputs into an interval, a first due time, a preview and a blocking error on every
 * recomposition, and opens RepeatRuleDialog with a RepeatRuleEdit built from them. The dialog
 * keeps its own draft in state. It recomputes the preview, the error and whether confirm is
 * allowed from that draft, using only weekdays 1..7, and reports the draft only through onConfirm.
 * Plain helper functions hold the clamping, visibility and wheel-centering rules so the
 * composables stay thin. The frequency wheel is a 201-row list that repeats the frequency entries
 * and reports the row nearest its middle once scrolling stops.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talnolin.app.data.RepeatRulePreviewLines
import com.talnolin.app.data.reminderRepeats
import com.talnolin.app.data.reminderZone
import com.talnolin.app.data.repeatRuleBlockingError
import com.talnolin.app.data.repeatRulePreviewLines
import com.talnolin.app.data.repeatRulesValid
import java.time.LocalDate
import java.time.LocalTime
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Interval controls appear for every frequency except NONE; weekday chips appear only for WEEKLY.
 */
internal fun repeatRuleVisibility(frequency: String): RepeatRuleVisibility =
    RepeatRuleVisibility(
        intervalControls = frequency != "NONE",
        weekdays = frequency == "WEEKLY",
    )
/**
 * Parses the stored interval text and clamps it to 1..365; text that does not parse falls back to
 * 1, so "0" gives 1, "500" gives 365 and "abc" gives 1.
 */
internal fun repeatIntervalValue(value: String): Int =
    value.toIntOrNull()?.coerceIn(1, 365) ?: 1
/**
 * Applies a stepper delta within the same 1..365 range, so 365 stepped by +1 stays 365 and 1
 * stepped by -1 stays 1.
 */
internal fun stepRepeatInterval(value: Int, delta: Int): Int =
    (value + delta).coerceIn(1, 365)
/**
 * Switches the frequency on a draft and keeps its existing weekdays unless a new set is passed.
 */
internal fun repeatRuleFrequencyEdit(
    edit: RepeatRuleEdit,
    frequency: String,
    weekdays: Set<Int> = edit.weekdays,
): RepeatRuleEdit = edit.copy(frequency = frequency, weekdays = weekdays)
/**
 * Confirm needs both the enabled flag and the shared validity check; the interval goes back to
 * text because repeatRulesValid takes it as a string.
 */
internal fun repeatRuleConfirmEnabled(
    edit: RepeatRuleEdit,
    date: String,
    repeatUntil: String,
    enabled: Boolean,
): Boolean = enabled && repeatRulesValid(edit.frequency, edit.weekdays, date, repeatUntil, edit.interval.toString())
/**
 * Turns reminderRepeats into an ordered list of pairs whose first element is the frequency code
 * that selections are compared against.
 */
internal fun repeatRuleFrequencyItems(): List<Pair<String, String>> =
    reminderRepeats.toList()
/**
 * Picks the starting row for the frequency wheel. An empty list gives row 0 with an empty
 * frequency. Otherwise the position of the selected code is offset by 100, the middle of the
 * wheel's 201 rows, which leaves about 100 rows to scroll either way. An unknown code counts as
 * position 0. With four items and the selection at position 2, the row is 102, and 102 % 4 picks
 * position 2 again.
 */
internal fun repeatFrequencyWheelSeed(
    selectedFrequency: String,
    items: List<Pair<String, String>> = repeatRuleFrequencyItems(),
): RepeatFrequencyWheelSeed {
    if (items.isEmpty()) return RepeatFrequencyWheelSeed(0, "")
    val selectedIndex = items.indexOfFirst { it.first == selectedFrequency }.coerceAtLeast(0)
    val centeredInitialIndex = 100 + selectedIndex
    return RepeatFrequencyWheelSeed(
        centeredInitialIndex,
        items[centeredInitialIndex % items.size].first,
    )
}
/**
 * Finds the visible row whose midpoint lies closest to the viewport's midpoint. For a viewport
 * from 0 to 300 the center is 150, so a row at offset 100 with size 100 (midpoint 150) beats one
 * at offset 0 (midpoint 50). On a tie the earlier row wins, and with nothing visible fallbackIndex
 * is returned.
 */
internal fun repeatWheelCenteredIndex(
    visibleItems: List<RepeatWheelVisibleItem>,
    viewportStartOffset: Int,
    viewportEndOffset: Int,
    fallbackIndex: Int,
): Int {
    val viewportCenter = (viewportStartOffset + viewportEndOffset) / 2
    return visibleItems
        .minByOrNull { item -> abs(item.offset + item.size / 2 - viewportCenter) }
        ?.index ?: fallbackIndex
}
/**
 * Seven weekday labels; the label at position i stands for weekday i + 1, so weekdays run 1..7.
 */
internal fun repeatWeekdayLabels(): List<String> =
    listOf("一", "二", "三", "四", "五", "六", "日")
/**
 * Shows the tappable entry, the preview and any blocking error for the caller's current rule, and
 * opens the dialog on tap. Values arrive as strings and leave the same way: onChange receives the
 * frequency, the interval text and the weekdays, and only after confirmation.
 */
@Composable
internal fun RepeatRuleControls(
    repeatFreq: String,
    repeatInterval: String,
    repeatWeekdays: Set<Int>,
    date: String,
    time: String,
    repeatUntil: String,
    enabled: Boolean,
    tagPrefix: String,
    onChange: (String, String, Set<Int>) -> Unit,
) {
    // Kept with remember, so the dialog closes if this composable leaves composition.
    var showDialog by remember { mutableStateOf(false) }
    val interval = repeatIntervalValue(repeatInterval)
    // Combines date and time in reminderZone into an offset timestamp string; any parse failure,
    // including blank fields, yields an empty string instead of throwing.
    val firstDueAt = runCatching {
        LocalDate.parse(date).atTime(LocalTime.parse(time)).atZone(reminderZone).toOffsetDateTime().toString()
    }.getOrDefault("")
    val preview = repeatRulePreviewLines(repeatFreq, interval, repeatWeekdays, firstDueAt, repeatUntil)
    // The error check gets the raw interval text, while the preview above gets the clamped number.
    val error = repeatRuleBlockingError(repeatFreq, repeatWeekdays, date, repeatUntil, repeatInterval)
    // Taps on the entry are ignored while the dialog is showing.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag("$tagPrefix-repeat-entry"),
        enabled = !showDialog,
        shape = RoundedCornerShape(Radius.small),
        color = Brand.surface,
        border = BorderStroke(1.dp, Brand.line),
        onClick = { showDialog = true },
    ) { RepeatRuleSummary() }
    Spacer(Modifier.height(Space.small))
    RepeatPreviewLines(preview, tagPrefix)
    // The banner appears only for a non-blank message, so an empty or whitespace-only error shows
    // nothing.
    if (error.isNotBlank()) {
        Spacer(Modifier.height(Space.small))
        RepeatRuleError(error, Modifier.testTag("$tagPrefix-repeat-error"))
    }
    if (showDialog) {
        // The draft starts from the clamped interval, so out-of-range text is already corrected
        // inside the dialog. On confirm the draft passes through finishRepeatRuleEdit and reaches
        // onChange with the interval as text, and the dialog closes in every case.
        RepeatRuleDialog(
            edit = RepeatRuleEdit(repeatFreq, interval, repeatWeekdays),
            date = date,
            time = time,
            repeatUntil = repeatUntil,
            enabled = enabled,
            currentError = error,
            tagPrefix = tagPrefix,
            onDismiss = { showDialog = false },
            onConfirm = { edit ->
                finishRepeatRuleEdit(confirmed = true, temporary = edit)?.let { confirmed ->
                    onChange(confirmed.frequency, confirmed.interval.toString(), confirmed.weekdays)
                }
                showDialog = false
            },
        )
    }
}
/**
 * Edits a copy of the rule and leaves the caller's values alone until confirm. Dismissing by an
 * outside tap or back goes through cancelDialog, which drops the draft before calling onDismiss.
 */
@Composable
private fun RepeatRuleDialog(
    edit: RepeatRuleEdit,
    date: String,
    time: String,
    repeatUntil: String,
    enabled: Boolean,
    currentError: String,
    tagPrefix: String,
    onDismiss: () -> Unit,
    onConfirm: (RepeatRuleEdit) -> Unit,
) {
    // Seeded from edit only on first composition, so later changes to edit while the dialog is
    // open do not overwrite the draft.
    val temporaryState = remember { mutableStateOf(edit) }
    val temporary by temporaryState
    // Reset whenever the incoming weekdays change, keeping only values 1..7; for example {0, 3, 9}
    // becomes {3}.
    val weekdayDraft = remember(edit.weekdays) {
        mutableStateOf(edit.weekdays.filter { it in 1..7 }.toSet())
    }
    val configuration = LocalConfiguration.current
    // Keep an 8dp inset on each side, clamped to a fixed size range.
    val dialogWidth = (configuration.screenWidthDp - 16).coerceAtLeast(280).coerceAtMost(560).dp
    // Height leaves 16dp above and below and is clamped to 320..720dp: an 800dp screen gives 768,
    // capped at 720, and a 300dp screen gives 268, raised to 320.
    val dialogMaxHeight = (configuration.screenHeightDp - 32).coerceAtLeast(320).coerceAtMost(720).dp
    val visibility = repeatRuleVisibility(temporary.frequency)
    // The stepper's unit text follows the draft frequency; any other frequency, such as NONE, gets
    // an empty unit.
    val intervalUnit = when (temporary.frequency) {
        "DAILY" -> "天"
        "WEEKLY" -> "周"
        "MONTHLY" -> "个月"
        "YEARLY" -> "年"
        else -> ""
    }
    // Weekdays outside 1..7 are dropped before the preview, error and confirm checks, so those
    // checks only see valid weekday numbers.
    val normalizedDialogWeekdays = temporary.weekdays.filter { it in 1..7 }.toSet()
    val firstDueAt = runCatching {
        LocalDate.parse(date).atTime(LocalTime.parse(time)).atZone(reminderZone).toOffsetDateTime().toString()
    }.getOrDefault("")
    val preview = repeatRulePreviewLines(temporary.frequency, temporary.interval, normalizedDialogWeekdays, firstDueAt, repeatUntil)
    val dialogError = repeatRuleBlockingError(temporary.frequency, normalizedDialogWeekdays, date, repeatUntil, temporary.interval.toString())
    // The normalized weekdays replace the draft's set only for this check; the draft itself keeps
    // whatever set it holds.
    val confirmEnabled = repeatRuleConfirmEnabled(temporary.copy(weekdays = normalizedDialogWeekdays), date, repeatUntil, enabled)
    // finishRepeatRuleEdit returns null when not confirmed, so cancelling discards the draft and
    // only onDismiss has an effect.
    val cancelDialog = { finishRepeatRuleEdit(confirmed = false, temporary = temporary); onDismiss() }
    Dialog(
        onDismissRequest = cancelDialog,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .width(dialogWidth)
                .heightIn(max = dialogMaxHeight)
                .testTag("$tagPrefix-repeat-dialog"),
            shape = RoundedCornerShape(Radius.hero),
            color = Brand.ground,
        ) {
            // The body gets the draft and the weekday states, so each edit inside it updates
            // temporary or weekdayDraft and recomputes the values above.
            RepeatRuleDialogContent(preview = preview, tagPrefix = tagPrefix, close = cancelDialog, visibility = visibility,
                selectedWeekdays = normalizedDialogWeekdays, enabled = enabled,
                rememberedWeekdays = weekdayDraft,
                currentError = dialogError, firstDueAt = firstDueAt,
                date = date, time = time, unit = intervalUnit, edit = temporaryState,
                onConfirm = onConfirm, canConfirm = confirmEnabled).Content()
        }
    }
}
/**
 * Three rows tall, with the middle row as the selection. Padding of one row above and below lets
 * the first and last rows reach the middle, and snapping settles every fling on a row.
 */
@Composable
internal fun RepeatFrequencyWheel(
    selectedFrequency: String,
    enabled: Boolean,
    modifier: Modifier,
    onSelect: (String) -> Unit,
) {
    val items = remember { repeatRuleFrequencyItems() }
    // Recomputed when the selection changes, but wheelState is created once, so only the first
    // seed positions the list.
    val seed = remember(selectedFrequency, items) {
        repeatFrequencyWheelSeed(selectedFrequency, items)
    }
    val wheelState = remember {
        LazyListState(
            firstVisibleItemIndex = seed.firstVisibleItemIndex,
        )
    }
    // Each row is 52dp, or the title line height plus medium spacing if that is taller.
    val itemHeight = maxOf(52.dp, with(LocalDensity.current) { Type.cardTitle.lineHeight.toDp() } + Space.medium)
    // derivedStateOf reads layout info on every change but only signals readers when the centered
    // row number changes.
    val centeredIndex by remember {
        derivedStateOf { wheelState.centeredRepeatIndex() }
    }
    val scope = rememberCoroutineScope()
    // Runs again whenever the centered row, the scroll state or the enabled flag changes; it
    // reports only when scrolling has stopped and the wheel is enabled, and mod wraps the row
    // number onto the frequency list.
    LaunchedEffect(centeredIndex, wheelState.isScrollInProgress, enabled) {
        if (!wheelState.isScrollInProgress && enabled) {
            items.getOrNull(centeredIndex.mod(items.size))?.first?.let(onSelect)
        }
    }
    LazyColumn(
        modifier = modifier.height(itemHeight * 3),
        state = wheelState,
        contentPadding = PaddingValues(vertical = itemHeight),
        flingBehavior = rememberSnapFlingBehavior(wheelState),
    ) {
        // Wheel rows repeat the frequency list; each row maps to an entry by index modulo the list size.
        items(201, key = { it }) { index ->
            RepeatFrequencyWheelItem(
                items = items,
                itemHeight = itemHeight,
                enabled = enabled,
                navigationScope = scope,
                centeredIndex = centeredIndex,
                wheelState = wheelState,
                index = index,
            )
        }
    }
}
/**
 * Copies layout info into plain RepeatWheelVisibleItem values for repeatWheelCenteredIndex and
 * falls back to the first visible row when nothing is laid out.
 */
private fun LazyListState.centeredRepeatIndex(): Int =
    repeatWheelCenteredIndex(
        visibleItems = layoutInfo.visibleItemsInfo.map {
            RepeatWheelVisibleItem(it.index, it.offset, it.size)
        },
        viewportStartOffset = layoutInfo.viewportStartOffset,
        viewportEndOffset = layoutInfo.viewportEndOffset,
        fallbackIndex = firstVisibleItemIndex,
    )
/**
 * Puts minus and plus buttons around the current value, and each press reports -1 or +1 through
 * onStep. The buttons disable at 1 and 365, the same bounds the clamping helpers use.
 */
@Composable
internal fun RepeatIntervalStepper(
    value: Int,
    unit: String,
    enabled: Boolean,
    modifier: Modifier,
    onStep: (Int) -> Unit,
) {
    Row(modifier.heightIn(min = 48.dp), horizontalArrangement = Arrangement.spacedBy(Space.tiny), verticalAlignment = Alignment.CenterVertically) {
        IntervalStepButton(
            label = "减少$unit",
            enabled = enabled && value > 1,
            icon = Icons.Outlined.Remove,
            modifier = Modifier,
            onClick = { onStep(-1) },
        )
        // The value display exposes value and unit as its state description; tabular figures keep
        // the digits the same width as the number changes.
        Surface(
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .semantics(mergeDescendants = false) { stateDescription = "$value $unit" },
            shape = RoundedCornerShape(Radius.small),
            color = Brand.surface,
            border = BorderStroke(1.dp, Brand.line),
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(value.toString(), style = Type.cardTitle.copy(fontFeatureSettings = "tnum"))
            }
        }
        Text(unit, style = Type.body, color = Brand.muted)
        IntervalStepButton(
            label = "增加$unit",
            enabled = enabled && value < 365,
            icon = Icons.Outlined.Add,
            modifier = Modifier,
            onClick = { onStep(1) },
        )
    }
}
/**
 * Square 48dp icon button whose fill and icon tint follow the enabled flag. The label becomes the
 * contentDescription, together with a Button role and a disabled flag, so the icon itself carries
 * no description.
 */
@Composable
private fun IntervalStepButton(
    label: String,
    enabled: Boolean,
    icon: ImageVector,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    IconButton(
        onClick = onClick,
        modifier = modifier
            .size(48.dp)
            .background(if (enabled) Brand.peach else Brand.line, RoundedCornerShape(Radius.control))
            .semantics(mergeDescendants = false) {
                contentDescription = label
                role = Role.Button
                if (!enabled) disabled()
            },
        enabled = enabled,
    ) { Icon(icon, null, Modifier.size(20.dp), tint = if (enabled) Brand.ink else Brand.muted) }
}

/**
 * Seven chips for weekdays 1..7; a tap reports the weekday number through onToggle and leaves
 * changing the set to the caller.
 */
@Composable
internal fun RepeatWeekdayRow(
    selectedWeekdays: Set<Int>,
    enabled: Boolean,
    tagPrefix: String,
    onToggle: (Int) -> Unit,
) {
    val labels = remember { repeatWeekdayLabels() }
    // Starts scrolled to the earliest selected weekday: {3, 5} starts at row 2 and an empty set at
    // row 0. Only the first composition applies this index.
    val scrollState = rememberLazyListState(
        initialFirstVisibleItemIndex = selectedWeekdays.minOrNull()?.minus(1)?.coerceAtLeast(0) ?: 0,
    )
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("$tagPrefix-weekday-row"),
        state = scrollState,
        horizontalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        itemsIndexed(labels) { index, _ ->
            val weekday = index + 1
            // Test tags use the label with spaces replaced by underscores.
            RepeatRuleChip(
                label = labels[index],
                selected = weekday in selectedWeekdays,
                onClick = { onToggle(weekday) },
                enabled = enabled,
                modifier = Modifier.testTag("$tagPrefix-weekday-${labels[index].replace(" ", "_")}"),
                radius = Radius.tiny,
            )
        }
    }
}
/**
 * Shows the rule, next and following lines of a preview in a tinted box, with each row tagged from
 * tagPrefix.
 */
@Composable
internal fun RepeatPreviewLines(
    preview: RepeatRulePreviewLines,
    tagPrefix: String,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.testTag("$tagPrefix-repeat-preview"),
        shape = RoundedCornerShape(Radius.small),
        color = Brand.peach,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(Space.small),
            verticalArrangement = Arrangement.spacedBy(Space.tiny),
            horizontalAlignment = Alignment.Start,
        ) {
            RepeatPreviewRow("规则：", preview.template, "$tagPrefix-repeat-preview-rule")
            RepeatPreviewRow("下次：", preview.next, "$tagPrefix-repeat-preview-next")
            RepeatPreviewRow("之后：", preview.following, "$tagPrefix-repeat-preview-following")
        }
    }
}
/**
 * Label and value sit side by side, both aligned to the top; the value takes the remaining width,
 * so long text wraps under itself rather than under the label.
 */
@Composable
private fun RepeatPreviewRow(label: String, value: String, tag: String) {
    Row(
        modifier = Modifier.fillMaxWidth().testTag(tag),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, style = Type.small, color = Brand.muted)
        Text(
            value,
            modifier = Modifier.weight(1f),
            color = Brand.ink,
            style = Type.body,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
/**
 * Danger-colored banner; the icon has no description, so only the message text is read out.
 */
@Composable
internal fun RepeatRuleError(message: String, modifier: Modifier = Modifier) {
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(Radius.small), color = Brand.dangerSurface) {
        Row(Modifier.padding(Space.medium), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Space.tiny)) {
            Icon(
                Icons.Outlined.ErrorOutline,
                null,
                Modifier.size(16.dp),
                tint = Brand.danger,
            )
            Text(message, style = Type.small, color = Brand.danger)
        }
    }
}
/**
 * Returns the draft only when confirmed; null marks a cancel, which RepeatRuleControls uses to
 * skip onChange.
 */
internal fun finishRepeatRuleEdit(confirmed: Boolean, temporary: RepeatRuleEdit): RepeatRuleEdit? =
    if (confirmed) temporary else null
/**
 * The entry row's face: the caller's rule is read from the preview below it, so this only names
 * the control and shows that it opens.
 */
@Composable
private fun RepeatRuleSummary() {
    Row(
        Modifier.padding(horizontal = Space.medium, vertical = Space.small),
        horizontalArrangement = Arrangement.spacedBy(Space.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RepeatRuleIcon(name = "repeat", color = Brand.muted, contentDescription = null)
        Text("重复规则", Modifier.weight(1f), style = Type.body, color = Brand.ink)
        RepeatRuleIcon(name = "open", color = Brand.muted, contentDescription = null)
    }
}
/**
 * One wheel row showing the frequency at index modulo the list. The centered row is bold; a tap
 * scrolls its row to the middle, and the wheel reports it once the scroll stops.
 */
@Composable
private fun RepeatFrequencyWheelItem(
    items: List<Pair<String, String>>,
    itemHeight: Dp,
    enabled: Boolean,
    navigationScope: CoroutineScope,
    centeredIndex: Int,
    wheelState: LazyListState,
    index: Int,
) {
    val centered = index == centeredIndex
    Box(
        Modifier
            .fillMaxWidth()
            .height(itemHeight)
            // The content padding of one row puts the first visible item in the middle.
            .clickable(enabled = enabled) { navigationScope.launch { wheelState.animateScrollToItem(index) } }
            .semantics { selected = centered },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            items[index.mod(items.size)].second,
            style = Type.cardTitle,
            color = if (centered) Brand.ink else Brand.muted,
            fontWeight = if (centered) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
/**
 * A 48dp square choice, styled like the weekday items: selection shows only while enabled.
 */
@Composable
private fun RepeatRuleChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier,
    radius: Dp,
) {
    val marked = selected && enabled
    Surface(
        onClick = onClick,
        modifier = modifier.size(48.dp).semantics { this.selected = selected },
        enabled = enabled,
        shape = RoundedCornerShape(radius),
        color = if (marked) Brand.peach else Brand.surface,
        border = BorderStroke(if (marked) 1.5.dp else 1.dp, if (marked) Brand.orange else Brand.line),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(label, fontWeight = if (marked) FontWeight.Bold else FontWeight.Normal)
        }
    }
}
/**
 * The repeat-rule icons by name; an unknown name draws nothing.
 */
@Composable
internal fun RepeatRuleIcon(name: String, color: Color, contentDescription: String?) {
    val icon = when (name) {
        "close" -> Icons.Outlined.Close
        "repeat" -> Icons.Outlined.Repeat
        "open" -> Icons.AutoMirrored.Outlined.KeyboardArrowRight
        else -> return
    }
    Icon(icon, contentDescription, Modifier.size(20.dp), tint = color)
}
