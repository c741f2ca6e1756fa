/*
 * Shows a dialog where the user picks a date by tapping values in scrolling year, month and,
 * unless monthOnly is set, day columns, then returns it as an ISO string. BrandDatePicker keeps
 * the chosen LocalDate in remembered state. From that state it works out which months and days
 * each column offers, so the edges of minDate and maxDate trim the lists. Each tap goes through
 * boundedSelectionDate before it is stored. DatePartColumn draws one range as a lazy list,
 * highlights the current value and scrolls it into view. Nothing is reported until the confirm
 * button calls onSelect and then onDismiss.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.YearMonth

@Composable
fun BrandDatePicker(
    title: String,
    value: String,
    today: LocalDate,
    onDismiss: () -> Unit,
    minDate: LocalDate = LocalDate.of(1900, 1, 1),
    maxDate: LocalDate = LocalDate.of(2100, 12, 31),
    monthOnly: Boolean = false,
    onSelect: (String) -> Unit
) {
    // The state is keyed on value and both bounds, so a change to any of them resets the
    // selection. A value that fails to parse falls back to today, and the result is clamped into
    // the range. For example, "2024-02-30" fails to parse, and a today of 2025-06-01 with maxDate
    // 2024-12-31 becomes 2024-12-31.
    val selected = remember(value, minDate, maxDate) {
        mutableStateOf((runCatching { LocalDate.parse(value) }.getOrNull() ?: today).coerceIn(minDate, maxDate))
    }
    val years = minDate.year..maxDate.year
    // Months are trimmed only in the boundary years. With minDate 2023-03-15 and maxDate
    // 2024-08-10, year 2023 offers 3..12 and 2024 offers 1..8. If both bounds fall in the same
    // year, both trims apply.
    val months = (if (selected.value.year == minDate.year) minDate.monthValue else 1)..(if (selected.value.year == maxDate.year) maxDate.monthValue else 12)
    // The first day is raised only in the minDate year and month: with minDate 2023-03-15, March
    // 2023 starts at 15 and every other month starts at 1.
    val startDay = if (selected.value.year == minDate.year && selected.value.monthValue == minDate.monthValue) minDate.dayOfMonth else 1
    val endDay = if (selected.value.year == maxDate.year && selected.value.monthValue == maxDate.monthValue) {
        maxDate.dayOfMonth
    } else {
        // lengthOfMonth follows leap years, so February gives 29 days in 2024 and 28 in 2023.
        YearMonth.from(selected.value).lengthOfMonth()
    }
    val days = startDay..endDay
    // Caps the dialog body at half the screen height; the content column scrolls past that.
    val scrollHeight = LocalConfiguration.current.screenHeightDp.dp * 0.5f
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    onSelect(selected.value.toString())
                    onDismiss()
                },
                shape = RoundedCornerShape(Radius.control)
            ) {
                Text(if (monthOnly) "选择这个月" else "选择这天")
            }
        },
        dismissButton = { PetActionButton(onDismiss) { Text("取消") } },
        icon = { Icon(Icons.Default.DateRange, contentDescription = null) },
        title = { Text(title, style = Type.title) },
        text = {
            Column(Modifier.heightIn(max = scrollHeight).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(Space.medium)) {
                Surface(shape = RoundedCornerShape(Radius.control), color = Brand.peach) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = Space.medium, vertical = Space.small),
                        horizontalArrangement = Arrangement.spacedBy(Space.small),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text("选中", style = Type.label, color = Brand.muted)
                        Column {
                            // Shows the full date even in monthOnly mode, because selected always
                            // holds a day of month.
                            Text(selected.value.toString(), style = Type.bodyStrong, color = Brand.ink)
                            if (monthOnly) {
                                Text("化验日用这个月的 1 日记录", style = Type.small, color = Brand.muted, lineHeight = 20.sp)
                            }
                        }
                    }
                }
                Text(
                    if (monthOnly) "直接选择年、月" else "直接选择年、月、日",
                    style = Type.small,
                    color = Brand.muted
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.small)) {
                    // Each tap builds a date from the tapped part and the two current parts and
                    // passes it with the bounds to boundedSelectionDate. The months and days
                    // ranges are then recomputed from the new state on the next recomposition.
                    DatePartColumn("年", years, selected.value.year, Modifier.weight(1.3f)) { selected.value = boundedSelectionDate(it, selected.value.monthValue, selected.value.dayOfMonth, minDate, maxDate) }
                    DatePartColumn("月", months, selected.value.monthValue, Modifier.weight(1f)) { selected.value = boundedSelectionDate(selected.value.year, it, selected.value.dayOfMonth, minDate, maxDate) }
                    // In monthOnly mode there is no day column, so the day stays whatever selected
                    // already holds.
                    if (!monthOnly) {
                        DatePartColumn("日", days, selected.value.dayOfMonth, Modifier.weight(1f)) { selected.value = boundedSelectionDate(selected.value.year, selected.value.monthValue, it, minDate, maxDate) }
                    }
                }
            }
        },
        shape = RoundedCornerShape(Radius.hero),
        containerColor = Brand.ground
    )
}

@Composable
internal fun DatePartColumn(label: String, values: IntRange, current: Int, modifier: Modifier, onSelect: (Int) -> Unit) {
    // The starting index puts current one row below the top. For values 1900..2100 and current
    // 2024 the index is 123, so 2023 shows above it. coerceAtLeast(0) stops the first value from
    // giving index -1.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = (current - values.first - 1).coerceAtLeast(0))
    // Bring the current value into view (one row below the top) when it is not already visible.
    LaunchedEffect(current, values.first, values.last) {
        // Items are keyed by their own Int, so comparing keys with current finds its row. The
        // scroll is skipped when that row is already visible, so a list the user has just scrolled
        // does not jump. The effect reruns when either range end changes, such as days shrinking
        // from 1..31 to 1..28.
        if (listState.layoutInfo.visibleItemsInfo.none { it.key == current }) {
            listState.scrollToItem((current - values.first - 1).coerceAtLeast(0))
        }
    }
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(Space.small)) {
        Text(label, style = Type.small, color = Brand.muted)
        // The fixed 220dp height shows only a few 48dp rows at once; the rest scroll.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxWidth().height(220.dp),
            verticalArrangement = Arrangement.spacedBy(Space.tiny)
        ) {
            // The values in a range are distinct, so using each value as its own key keeps the
            // keys unique.
            items(values.toList(), key = { it }) { item ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clip(RoundedCornerShape(Radius.pill))
                        .background(
                            if (item == current) {
                                // The current row gets its own gradient and the bodyStrong text
                                // style, so the selection stands out from the other rows.
                                Brush.verticalGradient(listOf(Brand.paw.copy(alpha = 0.94f), Brand.mint.copy(alpha = 0.72f)))
                            } else {
                                Brush.verticalGradient(listOf(Brand.ground.copy(alpha = 0.92f), Brand.peach.copy(alpha = 0.66f)))
                            }
                        )
                        .semantics {
                            // The description differs for the current row so screen readers
                            // announce which value is chosen. A tap on any row, the current one
                            // included, calls onSelect.
                            contentDescription = if (item == current) "已选中 $item" else "可选择 $item"
                            role = Role.Button
                        }
                        .clickable { onSelect(item) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "$item",
                        style = if (item == current) Type.bodyStrong else Type.label,
                        color = Brand.ink
                    )
                }
            }
        }
    }
}
