/*
 * Shows the reminder list, one reminder's detail and the add or edit form. ReminderScreen reads
 * its state from a ReminderModel and calls its methods for filtering, paging, completing and quick
 * food logs, while the detail and form screens take plain values and callbacks. ReminderRow picks
 * its badge by comparing the due day in reminderZone with today, which ReminderScreen computes on
 * each composition. The date pickers come after each layout and show while a remembered flag is
 * set.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnolin.app.ReminderModel
import com.talnolin.app.data.Pet
import com.talnolin.app.data.Reminder
import com.talnolin.app.data.ReminderDraft
import com.talnolin.app.data.reminderTime
import com.talnolin.app.data.reminderTypes
import com.talnolin.app.data.reminderZone
import com.talnolin.app.data.repeatRulesValid
import com.talnolin.app.data.repeatText
import java.time.LocalDate
import java.time.OffsetDateTime

// The list filters ReminderModel.reload sends, in the order the chips show them.
private val reminderFilters = linkedMapOf(
    "pending" to "待完成",
    "today" to "今天",
    "upcoming" to "即将到来",
    "completed" to "已完成",
    "all" to "全部",
)

/**
 * The list page is driven by ReminderModel: each chip, picker and button calls back into the
 * model, and the LazyColumn is rebuilt from its fields.
 */
@Composable
fun ReminderScreen(state: ReminderModel, onBack: () -> Unit) {
    // Local to this screen; it opens the date picker, which closes again through its dismiss
    // callback.
    var choosingDate by remember { mutableStateOf(false) }
    // A null list means nothing has loaded yet. Rows iterate over the empty fallback, while the
    // empty state checks state.records itself.
    val records = state.records.orEmpty()
    // Today in reminderZone, passed to the rows and the picker so badges and dates agree with the
    // reminder times.
    val today = LocalDate.now(reminderZone)
    Column(Modifier.fillMaxSize().background(Brand.ground).statusBarsPadding()) {
        // Refresh is disabled while busy.
        PetPageHeader("提醒", onBack, "刷新", actionEnabled = !state.busy, onAction = { state.reload() })
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = Space.page, vertical = Space.small),
            verticalArrangement = Arrangement.spacedBy(Space.small),
        ) {
            // Fixed keys keep the picker, chips and banners stable while the rows below change.
            item(key = "pet") {
                GlobalPetPicker(state.pets, state.petId, !state.saving, "全部宠物", onSelect = state::selectPet)
            }
            item(key = "filters") {
                // The chips scroll sideways when they don't fit; each test tag carries its filter
                // value.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Space.small)) {
                    reminderFilters.forEach { (value, label) ->
                        FilterChip(state.filter == value, { state.selectFilter(value) }, { Text(label) }, Modifier.testTag("reminder-filter-$value"))
                    }
                }
            }
            // The model sends the date only with the "all" filter, so the control shows only there.
            if (state.filter == "all") item(key = "date") {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.small)) {
                    // A blank date shows the all-dates label, and the clear button appears only
                    // once a date is set.
                    Text(state.selectedDate.ifBlank { "全部日期" }, Modifier.weight(1f), style = Type.body)
                    PetActionButton({ choosingDate = true }) { Text("选择日期") }
                    if (state.selectedDate.isNotBlank()) PetActionButton(state::clearDate) { Text("清除") }
                }
            }
            // Non-writers see the permission status once loading has finished.
            if (!state.canWrite && !state.busy) item(key = "permission") { ReminderPermissionStatusItem(state.permissionKnown) }
            if (state.message.isNotBlank()) item(key = "message") { ReminderMessageItem(state.message) }
            // Retries with a full reload and tells ErrorState whether a list has already loaded.
            if (state.error.isNotBlank()) item(key = "error") {
                ErrorState(state.error, state.records != null, state.busy, { state.reload() }, "暂时无法加载提醒")
            }
            // The empty state needs a finished load that returned an empty list, so the first load
            // shows none.
            if (state.records != null && records.isEmpty() && !state.busy) item(key = "empty") { ReminderEmptyStateItem(state.canWrite) }
            // Row keys come from the reminder ids and content types from
            // ReminderContentTypeLookup; each row receives the whole list and its index.
            items(
                records.size,
                key = ReminderKeyLookup({ it.id }, records),
                contentType = ReminderContentTypeLookup(ReminderNullContentType, records),
            ) { index ->
                ReminderItemContent(records, today, state.canWrite, state::completeFromList, { state.show(it) }, index)
            }
            // The paging button calls reload(true), and its label switches to the loading text
            // while busy.
            if (state.hasMore) item(key = "more") {
                PetActionButton({ state.reload(true) }, Modifier.fillMaxWidth(), enabled = !state.busy) {
                    Text(if (state.busy) "正在加载…" else "加载更多")
                }
            }
        }
    }
    // A picked date goes straight to selectDate.
    if (choosingDate) {
        BrandDatePicker("选择日期", state.selectedDate, today, { choosingDate = false }, onSelect = state::selectDate)
    }
    // Completing a feeding reminder with a pet offers to log what was fed.
    state.feedingQuickLogState.foodPromptPetId?.let { id ->
        QuickFoodPrompt(id, state.pets.firstOrNull { it.id == id }?.name ?: "宠物", state.quickFoodSaving, state.quickFoodError, state::dismissQuickFood, state::saveQuickFood)
    }
}

/**
 * One list row. The quick complete button appears only for pending reminders a writer may change.
 */
@Composable
internal fun ReminderRow(
    reminder: Reminder,
    today: LocalDate,
    canWrite: Boolean,
    onQuickComplete: (Reminder) -> Unit,
    onRecord: () -> Unit,
) {
    // The due day in reminderZone; an unparsable dueAt gives null, which matches no day.
    val dueDay = runCatching { OffsetDateTime.parse(reminder.dueAt).atZoneSameInstant(reminderZone).toLocalDate() }.getOrNull()
    // A non-pending reminder shows its status. A pending, overdue one shows overdue unless it is
    // due today, and a reminder due today shows today. E.g. due 09:00 today and now 10:00 with
    // overdue true gives today, while overdue with a null dueDay gives overdue.
    val badge = when {
        reminder.status != "PENDING" -> reminder.statusText
        reminder.overdue && dueDay != today -> "已逾期"
        dueDay == today -> "今天"
        else -> reminder.statusText
    }
    // Tapping the row calls onRecord; the test tag carries the reminder id.
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onRecord).testTag("reminder-row-${reminder.id}"),
        shape = RoundedCornerShape(Radius.card),
        color = Brand.surface,
    ) {
        Row(Modifier.padding(Space.page), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.small)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.tiny)) {
                Text(reminder.title, style = Type.cardTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A reminder without a pet shows the whole-family label.
                val meta = listOf(reminder.typeText, reminder.petName.ifBlank { "全家庭" }, reminderTime(reminder.dueAt))
                Text(meta.joinToString(" · "), color = Brand.muted, style = Type.small)
                // Red only for the overdue badge; the repeat part comes from repeatText.
                Text(
                    "$badge · ${repeatText(reminder.repeatFreq, reminder.repeatInterval, reminder.repeatWeekdays)}",
                    color = if (badge == "已逾期") Brand.danger else Brand.muted,
                    style = Type.small,
                )
            }
            // Completed reminders and other statuses get no button, even for writers.
            if (canWrite && reminder.status == "PENDING") {
                IconButton({ onQuickComplete(reminder) }) { Icon(Icons.Outlined.CheckCircle, "完成提醒", tint = Brand.green) }
            }
        }
    }
}

/**
 * The type choices of the reminder form; placed inside the caller's FlowRow.
 */
@Composable
internal fun ReminderTypeChips(draft: ReminderDraft, onChange: (ReminderDraft) -> Unit, saving: Boolean) {
    // One chip per reminderTypes entry; a tap sends a copy of the draft with the new type, and the
    // chips are disabled while saving.
    reminderTypes.forEach { (value, label) ->
        FilterChip(draft.type == value, { onChange(draft.copy(type = value)) }, { Text(label) }, enabled = !saving)
    }
}

/**
 * Shows one reminder with actions for writers; a null detail shows a not-found line under the
 * header.
 */
@Composable
fun ReminderDetailScreen(
    detail: Reminder?,
    canWrite: Boolean,
    saving: Boolean,
    message: String,
    error: String,
    onBack: () -> Unit,
    onToggle: () -> Unit,
    onEdit: () -> Unit,
    onSnooze: (Int) -> Unit,
    onDelete: () -> Unit,
) {
    // 0 hides the delete confirmation; DeleteButton moves it on from 1.
    val deleteStage = remember(detail?.id) { mutableStateOf(0) }
    Column(Modifier.fillMaxSize().background(Brand.ground).statusBarsPadding()) {
        // Edit is offered only to writers with a loaded detail; back and the action are both
        // disabled while saving.
        PetPageHeader("提醒详情", onBack, if (canWrite && detail != null) "编辑" else null, !saving, !saving, onEdit)
        if (detail == null) {
            Text("提醒不存在或已被删除", Modifier.padding(Space.page), color = Brand.muted, style = Type.body)
            // Returns from the Column lambda, so nothing below the header renders.
            return@Column
        }
        // Fills the space under the header and scrolls through formSaveScroll.
        Column(
            Modifier.weight(1f).formSaveScroll().padding(Space.page),
            verticalArrangement = Arrangement.spacedBy(Space.page),
        ) {
            if (message.isNotBlank()) Text(message, color = Brand.green, style = Type.body)
            if (error.isNotBlank()) Text(error, color = Brand.danger, style = Type.body)
            InfoCard(detail.title) {
                DetailFact("类型", detail.typeText)
                DetailFact("宠物", detail.petName.ifBlank { "全家庭" })
                DetailFact("到期", reminderTime(detail.dueAt))
                DetailFact("重复", repeatText(detail.repeatFreq, detail.repeatInterval, detail.repeatWeekdays))
                // The end date row shows only when an end date is set.
                if (detail.repeatUntil.isNotBlank()) DetailFact("结束日期", detail.repeatUntil)
                // Shows how many days ahead the notification comes when notifications are on.
                DetailFact("通知", if (detail.notifyEnabled) "提前 ${detail.reminderDays} 天" else "已关闭")
                DetailFact("状态", detail.statusText)
                if (detail.completedAt.isNotBlank()) {
                    // Joins the completion time and who completed it, dropping blank parts.
                    DetailFact("完成", listOf(reminderTime(detail.completedAt), detail.completedBy).filter { it.isNotBlank() }.joinToString(" · "))
                }
            }
            if (canWrite) {
                // A single button completes a pending reminder or reopens any other; onToggle
                // handles both.
                Button(onToggle, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !saving, shape = RoundedCornerShape(Radius.control)) {
                    Text(if (detail.status == "PENDING") "完成" else "重新开启")
                }
                // The model postpones pending reminders by 1, 3 or 7 days only.
                if (detail.status == "PENDING") {
                    Row(horizontalArrangement = Arrangement.spacedBy(Space.small)) {
                        listOf(1, 3, 7).forEach { days ->
                            PetActionButton({ onSnooze(days) }, Modifier.weight(1f), enabled = !saving) { Text("延后 $days 天") }
                        }
                    }
                }
                // The first tap only reveals the warning and DeleteButton; the delete itself goes
                // through DeleteButton with the stage.
                if (deleteStage.value == 0) {
                    TextButton({ deleteStage.value = 1 }, enabled = !saving) { Text("删除提醒", color = Brand.danger) }
                } else {
                    Text("删除后无法恢复，重复提醒的后续日程也不再生成。", color = Brand.muted, style = Type.small)
                    DeleteButton(deleteStage, onDelete)
                }
            }
        }
    }
}

/**
 * shouldRequestCalendarPermission decides whether the save first asks for calendar access.
 */
@Composable
fun ReminderFormScreen(
    draft: ReminderDraft,
    pets: List<Pet>,
    errors: Map<String, String>,
    saveError: String,
    saving: Boolean,
    canWrite: Boolean,
    onChange: (ReminderDraft) -> Unit,
    onBack: () -> Unit,
    shouldRequestCalendarPermission: () -> Boolean,
    onSave: () -> Unit,
) {
    // Focus is cleared before saving, so the keyboard closes and the focused field stops editing
    // first.
    val focus = LocalFocusManager.current
    // Flags for the two date pickers at the end, set by the sections and buttons that open them.
    val choosingDate = remember { mutableStateOf(false) }
    val choosingRepeatUntil = remember { mutableStateOf(false) }
    // calendarAwareSave joins the permission check and onSave into a single action.
    val save = calendarAwareSave(shouldRequestCalendarPermission, onSave)
    // Checked on every composition; false disables both save buttons and is also passed to
    // FormSaveLayout.
    val repeatValid = repeatRulesValid(draft.repeatFreq, draft.repeatWeekdays, draft.date, draft.repeatUntil, draft.repeatInterval)
    val submit = {
        focus.clearFocus()
        save()
    }
    // FormSaveLayout supplies floatingSave; when it is true, this screen drops its header action
    // and its bottom button.
    FormSaveLayout(draft.id, saving, canWrite, submit, repeatValid) { floatingSave ->
        Column(Modifier.fillMaxSize().background(Brand.ground).safeDrawingPadding()) {
            // The title depends on whether the draft has an id. The action shows the saving text
            // while saving and is enabled only for a writer whose repeat rules are valid.
            PetPageHeader(
                if (draft.id == null) "添加提醒" else "编辑提醒",
                onBack,
                if (floatingSave) null else if (saving) "保存中…" else "保存",
                !saving,
                !saving && canWrite && repeatValid,
                submit,
            )
            // Save errors sit above the scrolling form.
            if (saveError.isNotBlank()) Text(saveError, Modifier.padding(horizontal = Space.page), color = Brand.danger, style = Type.body)
            Column(Modifier.weight(1f).formSaveScroll().padding(Space.page), verticalArrangement = Arrangement.spacedBy(Space.page)) {
                if (!canWrite) Text("当前为只读成员，无法保存提醒。", color = Brand.danger, style = Type.body)
                InfoCard("提醒内容") {
                    // Each section is built as an object and invoked with itself as receiver.
                    with(InfoCardTitleAndPetSection(draft, errors, saving, onChange, pets)) { invoke() }
                }
                InfoCard("时间与重复") {
                    with(DateAndTimeSection(draft, saving, errors, onChange, choosingDate)) { invoke() }
                    // An end date belongs to repeating reminders only; turning repetition off
                    // clears it.
                    if (draft.repeatFreq != "NONE") {
                        // The end-date field appears only for repeating drafts; its trailing
                        // button sets choosingRepeatUntil.
                        DraftField(
                            "repeatUntil",
                            "结束日期（可不填）",
                            draft.repeatUntil,
                            errors,
                            !saving,
                            trailing = { ChooseRepeatUntilIconButton(saving, choosingRepeatUntil)() },
                            tag = "reminder",
                            onValue = { onChange(draft.copy(repeatUntil = it)) },
                        )
                    }
                }
                InfoCard("通知") {
                    with(ReminderSwitchAndDaysSection(draft, saving, floatingSave, onChange, errors)) { invoke() }
                }
                // The calendar switch is disabled for readers and while saving.
                ItemCalendarSwitch(draft.calendarEnabled, !saving && canWrite, floatingSave) { onChange(draft.copy(calendarEnabled = it)) }
                // The inline save button shows only when there is no floating save.
                if (!floatingSave) {
                    Button(
                        submit,
                        Modifier.fillMaxWidth().heightIn(min = 52.dp),
                        enabled = !saving && canWrite && repeatValid,
                        shape = RoundedCornerShape(Radius.control),
                    ) { SaveButtonLabel(saving) }
                }
            }
        }
    }
    // Today in reminderZone, used by both pickers.
    val today = LocalDate.now(reminderZone)
    // The pickers stay hidden while saving, even if their flag is set.
    if (choosingDate.value && !saving) {
        BrandDatePicker("到期日期", draft.date, today, { choosingDate.value = false }, onSelect = { onChange(draft.copy(date = it)) })
    }
    if (choosingRepeatUntil.value && !saving) {
        // The end must fall after the first due date.
        val first = runCatching { LocalDate.parse(draft.date) }.getOrElse { today }
        // With no end date set, the picker opens on the day after the first due date, which is
        // also its earliest choice.
        BrandDatePicker(
            "结束日期",
            draft.repeatUntil.ifBlank { first.plusDays(1).toString() },
            today,
            { choosingRepeatUntil.value = false },
            minDate = first.plusDays(1),
            onSelect = { onChange(draft.copy(repeatUntil = it)) },
        )
    }
}
