/*
 * Shows the upcoming care timeline held by TodayCareModel, with a header refresh, an optional pet
 * filter, error and status lines, then an empty state, loading text, or count summary with rows
 * grouped by day. Each row opens a task editor or reminder detail through the model, and feeding
 * reminders due today get a completion button whose state comes from the model's busyIds. When the
 * model's quickPetId is set, a dialog collects a feeding record in local draft state keyed by that
 * id and passes the raw strings to saveQuickFood. Apart from that draft and a selection sheet's
 * open flag, everything is read from the model and changed only by calling its methods.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnolin.app.R
import com.talnolin.app.TodayCareModel
import com.talnolin.app.data.CareTimelineEntry
import com.talnolin.app.data.Reminder
import com.talnolin.app.data.careTimelineSummary
import com.talnolin.app.data.foodTypes
import com.talnolin.app.data.foodUnits
import com.talnolin.app.data.reminderZone
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

@Composable
fun TodayCareScreen(model: TodayCareModel, onBack: () -> Unit) {
    Box(Modifier.fillMaxSize().background(Brand.ground).statusBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            PetPageHeader("未来照护", onBack, "刷新", true, !model.busy, model::retry)
            // The weight makes this scrolling column fill the height left under the fixed header,
            // so only the body scrolls.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = Space.page), verticalArrangement = Arrangement.spacedBy(Space.page)) {
                if (model.pets.isNotEmpty()) GlobalPetPicker(model.pets, model.selectedPetId, !model.busy, "全部宠物", model::selectPet)
                // ErrorState is told whether a timeline is already loaded and whether a reload is
                // running, so an error can appear above existing content.
                if (model.error.isNotBlank()) ErrorState(model.error, model.timeline != null, model.busy, model::retry, "未来照护暂时无法加载")
                if (model.message.isNotBlank()) Text(model.message, color = Brand.muted, style = Type.small)
                val timeline = model.timeline
                // The first matching branch wins: with no pets and no timeline the empty state
                // shows even while busy, and when pets exist, nothing is loaded and the model is
                // not busy, no branch matches and only the error or message above remains.
                when {
                    model.pets.isEmpty() && timeline == null -> EmptyState("还没有宠物档案", "添加宠物后即可安排和记录喂食。", R.drawable.mascot_cat_wave)
                    timeline == null && model.busy -> Text("正在读取未来照护…", color = Brand.muted, style = Type.body)
                    timeline != null -> {
                        // The three counts are worked out against model.today, not the device
                        // clock, so they stay consistent with the day headings below.
                        val summary = careTimelineSummary(timeline, model.today)
                        Surface(shape = RoundedCornerShape(Radius.card), color = Brand.surface) {
                            Row(Modifier.fillMaxWidth().padding(Space.page), horizontalArrangement = Arrangement.spacedBy(Space.small), verticalAlignment = Alignment.Top) {
                                listOf("今天" to summary.today, "明天" to summary.tomorrow, "本周" to summary.thisWeek).forEach { (label, count) ->
                                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.tiny)) {
                                        Text(label, color = Brand.muted, style = Type.small)
                                        Text(count.toString(), color = Brand.orange, style = Type.number)
                                    }
                                }
                            }
                        }
                        Text("照护任务", style = Type.cardTitle)
                        if (timeline.isEmpty) EmptyState("没有待完成的照护任务", "日常喂食与其他提醒可在日常提醒页管理。", R.drawable.mascot_dog_lying)
                        else {
                            // Days appear in the map's iteration order, limited to visibleDays;
                            // with 5 days and visibleDays 3, three days render and the load-more
                            // button below appears because 5 > 3.
                            timeline.days.entries.take(model.visibleDays).forEach { (day, rows) ->
                                Text(futureDateText(day, model.today), color = Brand.muted, style = Type.cardTitle)
                                rows.forEach { row -> CareTimelineRow(row, model, day == model.today) }
                            }
                            // Undated rows always render after the shown days, whatever the
                            // paging, and get dueToday false so they never offer completion.
                            if (timeline.unscheduled.isNotEmpty()) {
                                Text("未安排日期", color = Brand.muted, style = Type.cardTitle)
                                timeline.unscheduled.forEach { row -> CareTimelineRow(row, model, false) }
                            }
                            if (timeline.days.size > model.visibleDays) PetActionButton(model::loadMore, Modifier.fillMaxWidth()) { LoadMoreLabel() }
                        }
                    }
                }
            }
        }
        // If the id matches no loaded pet, the dialog falls back to a generic pet name instead of
        // failing.
        model.quickPetId?.let { id ->
            QuickFoodPrompt(id, model.pets.firstOrNull { it.id == id }?.name ?: "宠物", model.quickSaving, model.quickError, model::dismissQuickFood, model::saveQuickFood)
        }
    }
}

@Composable
private fun CareTimelineRow(row: CareTimelineEntry, model: TodayCareModel, dueToday: Boolean) {
    val pet = model.pets.firstOrNull { it.id == row.petId }
    // Rows with neither a task nor a reminder are not clickable and show no chevron.
    val interactive = row.task != null || row.reminder != null
    Surface(
        Modifier.fillMaxWidth().clickable(interactive, onClickLabel = if (interactive) "查看详情" else null) {
            // When a row has both, the task editor wins and the reminder detail is not opened.
            row.task?.let(model::editTask) ?: row.reminder?.let(model::showReminder)
        },
        shape = RoundedCornerShape(Radius.card),
        color = Brand.surface,
    ) {
        Row(Modifier.fillMaxWidth().padding(Space.page), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.small)) {
            // The avatar needs only petId; if that pet is missing from model.pets, species and
            // avatar are passed as empty strings.
            if (row.petId.isNotBlank()) PetAvatar(pet?.species.orEmpty(), row.petName.ifBlank { "宠物" }, Modifier.size(40.dp), pet?.avatar.orEmpty())
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.tiny)) {
                Text(row.title, style = Type.cardTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A blank pet name becomes the household label, and blank parts are dropped before
                // joining; the clock part is never blank because reminderClock falls back to a
                // dash.
                Text(listOf(row.petName.ifBlank { "家庭" }, row.typeLabel, reminderClock(row.dueAt)).filter { it.isNotBlank() }.joinToString(" · "), color = Brand.muted, style = Type.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            row.reminder?.let { reminder ->
                if (model.canWrite && dueToday && reminder.type == "FEEDING") {
                    // Disabling while the id is in busyIds blocks a second tap until the model
                    // finishes that completion.
                    PetActionButton({ model.complete(reminder) }, enabled = reminder.id !in model.busyIds) { ReminderCompleteLabel(model, reminder) }
                }
            }
            if (interactive) Icon(Icons.Outlined.ChevronRight, null, Modifier.size(20.dp), tint = Brand.muted)
        }
    }
}

@Composable
fun QuickFoodPrompt(
    key: String,
    petName: String,
    saving: Boolean,
    error: String,
    onDismiss: () -> Unit,
    onSave: (String, String, String, String, String) -> Unit,
) {
    // Keying every draft on the pet id clears all fields when the dialog is opened for a different
    // pet.
    var foodName by remember(key) { mutableStateOf("") }
    var amount by remember(key) { mutableStateOf("") }
    var unit by remember(key) { mutableStateOf("") }
    var note by remember(key) { mutableStateOf("") }
    var foodType by remember(key) { mutableStateOf("MAIN") }
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        confirmButton = {
            PetActionButton({ onSave(foodName, amount, unit, note, foodType) }, enabled = !saving) { SaveButtonLabel(saving) }
        },
        dismissButton = { PetActionButton(onDismiss, enabled = !saving) { CancelLabel() } },
        title = { QuickFoodTitle() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Space.small)) {
                Text("宠物：$petName", style = Type.small, color = Brand.muted)
                Text("饮食类型", color = Brand.muted, style = Type.small)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.small), verticalArrangement = Arrangement.spacedBy(Space.small)) {
                    FoodTypeChips(foodType, saving) { foodType = it }
                }
                DraftField("quick-name", "食物名称（选填）", foodName, emptyMap(), !saving, tag = "quick") { foodName = it }
                DraftField("quick-amount", "份量（选填）", amount, emptyMap(), !saving, KeyboardType.Decimal, tag = "quick") { amount = it }
                // The unit is stored as a key of foodUnits, and the button shows its label.
                SelectionSheetField("份量单位", unit, foodUnits, !saving) { unit = it }
                DraftField("quick-note", "备注（选填）", note, emptyMap(), !saving, multiline = true, tag = "quick") { note = it }
                if (error.isNotBlank()) Text(error, color = Brand.danger, style = Type.small)
            }
        },
    )
}

@Composable
private fun SelectionSheetField(label: String, value: String, options: Map<String, String>, enabled: Boolean, onSelect: (String) -> Unit) {
    // This open flag is local and not keyed, so it survives recomposition but not removal of the
    // field.
    var sheetOpen by remember { mutableStateOf(false) }
    // An empty value, or one that is not a key in options, shows the field label instead of a
    // choice.
    PetActionButton({ sheetOpen = true }, Modifier.fillMaxWidth(), enabled) { Text(options[value] ?: label) }
    if (sheetOpen) {
        // The leading empty-key choice lets the user clear the selection back to the unfilled
        // state.
        val choices = listOf(SelectionOption("", "不填写")) + options.map { SelectionOption(it.key, it.value) }
        SelectionSheet(label, choices, value, { sheetOpen = false }, onSelect)
    }
}

/**
 * Parses an ISO offset date-time, moves it to reminderZone and prints hours and minutes; an empty
 * or malformed string makes the parse throw, and runCatching turns that into a dash.
 */
private fun reminderClock(value: String): String = runCatching { OffsetDateTime.parse(value).atZoneSameInstant(reminderZone).format(DateTimeFormatter.ofPattern("HH:mm")) }.getOrDefault("—")
/**
 * Today and the next day get word labels; other dates in the same year as today omit the year, and
 * dates in any other year include it.
 */
private fun futureDateText(date: LocalDate, today: LocalDate): String = when (date) {
    today -> "今天"
    today.plusDays(1) -> "明天"
    else -> date.format(DateTimeFormatter.ofPattern(if (date.year == today.year) "M月d日" else "yyyy年M月d日"))
}

@Composable
private fun LoadMoreLabel() {
    Text("加载更多")
}

// The label turns to a progress text while this reminder's completion is running.
@Composable
private fun ReminderCompleteLabel(model: TodayCareModel, reminder: Reminder) {
    Text(if (reminder.id in model.busyIds) "打卡中…" else "打卡")
}

@Composable
private fun CancelLabel() {
    Text("取消")
}

@Composable
private fun QuickFoodTitle() {
    Text("记录这次喂食")
}

// One chip a food type, in the order of foodTypes; chips are disabled while saving.
@Composable
private fun FoodTypeChips(selected: String, saving: Boolean, onSelect: (String) -> Unit) {
    // Each pair gives the stored type key and its shown label; only the chip whose key equals
    // selected is highlighted.
    foodTypes.forEach { (type, label) ->
        FilterChip(selected == type, { onSelect(type) }, { Text(label) }, enabled = !saving)
    }
}
