/*
 * Renders the form for creating or editing the care task held in model.draft. Every field edit
 * builds a copy of the draft and passes it to model.change, so the model owns the draft and the
 * screen redraws from it. Saving goes through one action built by calendarAwareSave from the
 * model's permission check and save. That action is gated by saving, canWrite and repeat-rule
 * validity. FormSaveLayout reports whether a floating save is shown, which decides whether the
 * header and in-form save buttons appear. The delete, date-picker and replacement dialogs are
 * drawn after the layout, driven by local flags or model state.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Pets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.talnolin.app.CareModel
import com.talnolin.app.R
import com.talnolin.app.data.CareMember
import com.talnolin.app.data.financeZone
import com.talnolin.app.data.reminderZone
import com.talnolin.app.data.repeatRulesValid
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Builds the task form; all data comes from and goes back to model, and onBack is only called from
 * the header's back action.
 */
@Composable
fun CareFormScreen(
    model: CareModel,
    onBack: () -> Unit
) {
    // Focus is cleared before every save and before going back, so the open text field loses focus
    // first.
    val focus = LocalFocusManager.current
    // Local flags that only open the two date pickers drawn at the end of this function; they are
    // not part of the draft.
    var choosingDate by remember { mutableStateOf(false) }
    var choosingRepeatUntil by remember { mutableStateOf(false) }
    // Keyed on draft.id, so loading a different task resets any pending delete confirmation.
    var confirmDelete by remember(model.draft.id) { mutableStateOf(false) }
    val draft = model.draft
    // One save action shared by the floating save, the header action and the inline button, so all
    // three follow the same calendar-permission path.
    val save = calendarAwareSave(
        model::shouldRequestCalendarPermission,
        model::save
    )
    // Recomputed on every recomposition from the draft's repeat fields; when false, every save
    // control below is disabled.
    val repeatValid = repeatRulesValid(
        draft.repeatFreq,
        draft.repeatWeekdays,
        draft.dueDate,
        draft.repeatUntil,
        draft.repeatInterval
    )
    // The content lambda receives floatingSave, which decides where the save control is shown.
    FormSaveLayout(
        draft.id,
        model.saving,
        model.canWrite,
        {
            focus.clearFocus()
            save()
        },
        repeatValid
    ) { floatingSave ->
        Column(
            Modifier
                .fillMaxSize()
                .background(Brand.ground)
                .safeDrawingPadding()
        ) {
            // A null draft.id means a new task and picks the create title; the header's save label
            // is null whenever the floating save is shown, so no save appears twice.
            PetPageHeader(
                if (draft.id == null) "新增任务" else "编辑照护任务",
                {
                    focus.clearFocus()
                    onBack()
                },
                if (floatingSave) null else "保存",
                !model.saving,
                !model.saving && model.canWrite && repeatValid,
                {
                    focus.clearFocus()
                    save()
                }
            )
            // The error line takes space only when saveError has text.
            if (model.saveError.isNotBlank()) {
                Text(
                    model.saveError,
                    color = Brand.danger,
                    style = Type.body,
                    modifier = Modifier.padding(horizontal = Space.page)
                )
            }
            // weight(1f) lets the scrolling column fill the height left under the header and any
            // error line.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .formSaveScroll()
                    .padding(Space.page),
                verticalArrangement = Arrangement.spacedBy(Space.page)
            ) {
                InfoCard("任务内容") {
                    Text(
                        "这件事会出现在项目任务与提醒中",
                        color = Brand.muted,
                        style = Type.small,
                        modifier = Modifier.padding(bottom = Space.inset)
                    )
                    BrandInput(
                        draft.title,
                        { model.change(draft.copy(title = it)) },
                        "事项标题",
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !model.saving,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
                    )
                    BrandInput(
                        draft.reminderType,
                        { model.change(draft.copy(reminderType = it)) },
                        "事项类型",
                        modifier = Modifier
                            .padding(top = Space.inset)
                            .fillMaxWidth(),
                        enabled = !model.saving,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
                    )
                    DetailLine("任务说明", draft.description, { model.change(draft.copy(description = it)) }, !model.saving, ImeAction.Next)
                }
                InfoCard("关联宠物") {
                    // A chip is selected when its id matches draft.petId; tapping sets that pet,
                    // and no chip clears the choice.
                    model.pets.forEach { pet ->
                        FilterChip(
                            selected = draft.petId == pet.id,
                            onClick = { model.change(draft.copy(petId = pet.id)) },
                            label = { Text(pet.name) },
                            enabled = !model.saving,
                            leadingIcon = { ChipAvatar(pet.avatar, pet.name, pet.species) }
                        )
                    }
                }
                // The assignee picker appears only for one-off tasks. Switching to repeating hides
                // it but leaves assigneeId in the draft unchanged.
                if (!draft.isRepeating) {
                    InfoCard("指派成员") {
                        AssigneePicker(
                            members = model.members,
                            assigneeId = draft.assigneeId,
                            onAssigneeChange = { model.change(draft.copy(assigneeId = it)) },
                            enabled = !model.saving,
                            allowNone = true,
                            noneLabel = "不指定"
                        )
                    }
                }
                InfoCard("提醒日期") {
                    // Tapping only raises choosingDate; the picker itself is drawn below, outside
                    // the layout.
                    DateLine("提醒日期", draft.dueDate, { choosingDate = true }, !model.saving)
                }
                InfoCard("重复规则") {
                    // onChange writes only frequency, interval and weekdays; due and end dates
                    // change only through the pickers.
                    RepeatRuleControls(
                        repeatFreq = draft.repeatFreq,
                        repeatInterval = draft.repeatInterval,
                        repeatWeekdays = draft.repeatWeekdays,
                        date = draft.dueDate,
                        time = draft.dueTime,
                        repeatUntil = draft.repeatUntil,
                        enabled = !model.saving,
                        tagPrefix = "care",
                        onChange = { repeatFreq, repeatInterval, repeatWeekdays ->
                            model.change(
                                draft.copy(
                                    repeatFreq = repeatFreq,
                                    repeatInterval = repeatInterval,
                                    repeatWeekdays = repeatWeekdays
                                )
                            )
                        }
                    )
                }
                if (draft.isRepeating) {
                    InfoCard("截止日期") {
                        // A blank repeatUntil displays dueDate instead, but nothing is written to
                        // the draft until a date is picked.
                        DateLine("截止日期", draft.repeatUntil.ifBlank { draft.dueDate }, { choosingRepeatUntil = true }, !model.saving)
                    }
                }
                // Read-only members still see the form, with every save control disabled and this
                // notice shown.
                if (!model.canWrite) {
                    Text("当前为只读成员，无法保存任务。", color = Brand.danger, style = Type.body)
                }
                // The calendar toggle follows the same writable and not-saving rule as save; its
                // last argument tells it whether the floating save is present.
                ItemCalendarSwitch(
                    draft.calendarEnabled,
                    !model.saving && model.canWrite,
                    floatingSave
                ) { enabled -> model.change(draft.copy(calendarEnabled = enabled)) }
                // The inline button is shown only when there is no floating save, so the form
                // never offers two bottom save buttons.
                if (!floatingSave) {
                    Button(
                        {
                            focus.clearFocus()
                            save()
                        },
                        enabled = !model.saving && model.canWrite && repeatValid,
                        shape = RoundedCornerShape(Radius.control),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                    ) {
                        Text("保存")
                    }
                }
                // Delete appears only for a stored task and a writer, and is disabled while the
                // model is saving or busy.
                if (draft.id != null && model.canWrite) {
                    TextButton({ confirmDelete = true }, enabled = !model.saving && !model.busy) {
                        Text("删除")
                    }
                }
            }
        }
    }
    // The dialog re-checks the id and write access, so it disappears if the draft becomes new or
    // write access is lost while it is open.
    if (confirmDelete && draft.id != null && model.canWrite) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("删除任务") },
            text = { Text("确定要删除该任务吗？") },
            confirmButton = {
                PetActionButton({
                    // The flag is cleared before removal, so the dialog closes whatever
                    // removeEditingTask does.
                    confirmDelete = false
                    model.removeEditingTask()
                }, enabled = !model.saving && !model.busy) { Text("确认") }
            },
            dismissButton = { PetActionButton({ confirmDelete = false }) { Text("取消") } }
        )
    }
    // While saving, the picker is hidden but choosingDate stays true, so it reappears once saving
    // ends unless it was dismissed.
    if (choosingDate && !model.saving) {
        // A blank dueDate makes the picker open on today's date in financeZone.
        BrandDatePicker(
            "提醒日期",
            draft.dueDate.ifBlank { LocalDate.now(financeZone).toString() },
            LocalDate.now(financeZone),
            { choosingDate = false },
            LocalDate.now(financeZone)
        ) {
            model.change(draft.copy(dueDate = it))
        }
    }
    if (choosingRepeatUntil && !model.saving) {
        // The initial value falls back from repeatUntil to dueDate to today, so a new repeating
        // task opens on its due date.
        BrandDatePicker(
            "截止日期",
            draft.repeatUntil.ifBlank { draft.dueDate.ifBlank { LocalDate.now(reminderZone).toString() } },
            LocalDate.now(reminderZone),
            { choosingRepeatUntil = false },
            runCatching { LocalDate.parse(draft.dueDate).plusDays(1) }
                .getOrElse { LocalDate.now(reminderZone).plusDays(1) }
        ) {
            model.change(draft.copy(repeatUntil = it))
        }
    }
    // Shown while the model waits for confirmation: confirming calls confirmReplacementAndSave,
    // while cancel or dismiss calls cancelReplacementConfirmation.
    if (model.replacementConfirmationPending) {
        AlertDialog(
            onDismissRequest = model::cancelReplacementConfirmation,
            title = { Text("替换确认") },
            text = { Text("确认替换吗？") },
            confirmButton = { PetActionButton(model::confirmReplacementAndSave) { Text("确定") } },
            dismissButton = { PetActionButton(model::cancelReplacementConfirmation) { Text("取消") } }
        )
    }
}

/**
 * Shows a 22dp round avatar: a cached bitmap first, replaced by a loaded one, else a placeholder
 * chosen by type.
 */
@Composable
private fun ChipAvatar(
    avatar: String,
    name: String,
    type: String = ""
) {
    val loader = LocalPetImageLoader.current
    val imageCache = LocalPetImageCache.current
    // Keyed on avatar, loader and cache, so a new avatar reads the cache synchronously before any
    // loading starts.
    var bitmap by remember(avatar, loader, imageCache) {
        mutableStateOf(imageCache?.invoke(avatar))
    }
    // Restarts when avatar or loader changes; a null result from the loader keeps whatever bitmap
    // is already shown.
    LaunchedEffect(avatar, loader) {
        if (!avatar.isBlank() && loader != null) {
            try {
                loader(avatar)?.let { bitmap = it }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
    }
    // Matched in upper case with Locale.ROOT, so "dog", "Dog" and "DOG" all pick the dog image.
    val placeholderImage = when (type.uppercase(Locale.ROOT)) {
        "DOG" -> R.drawable.mascot_dog_sit
        "CAT" -> R.drawable.mascot_cat_sit
        else -> null
    }
    Box(
        Modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(Brand.surface),
        contentAlignment = Alignment.Center
    ) {
        // Fallback order: bitmap, then the species drawable, then a pets icon for any other
        // non-blank type, then a person icon when type is blank, as it is for member chips.
        bitmap?.let {
            Image(
                it.asImageBitmap(),
                contentDescription = "${name}头像",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } ?: if (placeholderImage != null) {
            Image(painterResource(placeholderImage), "${name}形象", Modifier.fillMaxSize().padding(Space.tiny))
        } else if (type.isNotBlank()) {
            Icon(Icons.Outlined.Pets, "${name}形象", Modifier.size(16.dp), tint = Brand.muted)
        } else {
            Icon(Icons.Outlined.PersonOutline, "${name}头像", Modifier.size(16.dp), tint = Brand.muted)
        }
    }
}

/**
 * Wraps OutlinedTextField with the form's rounded control shape; all other behavior is passed
 * through unchanged.
 */
@Composable
private fun BrandInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    singleLine: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default
) {
    OutlinedTextField(
        value,
        onValueChange,
        modifier,
        enabled = enabled,
        label = { Text(label) },
        singleLine = singleLine,
        keyboardOptions = keyboardOptions,
        shape = RoundedCornerShape(Radius.control)
    )
}

// A multi-line text field for the longer description under the title.
@Composable
private fun DetailLine(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    imeAction: ImeAction
) {
    // singleLine keeps its default of false, so the field grows over several lines from a 96dp
    // minimum height.
    BrandInput(
        value,
        onValueChange,
        label,
        modifier = Modifier
            .padding(top = Space.inset)
            .fillMaxWidth()
            .heightIn(min = 96.dp),
        enabled = enabled,
        keyboardOptions = KeyboardOptions(imeAction = imeAction)
    )
}

// A tappable line showing the chosen date; the caller opens its date picker on tap.
@Composable
private fun DateLine(
    label: String,
    value: String,
    onClick: () -> Unit,
    enabled: Boolean
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(enabled, onClickLabel = "选择$label", onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.small)
    ) {
        // A blank value shows a placeholder in the muted color instead of an empty line.
        Text(value.ifBlank { "未选择" }, Modifier.weight(1f), color = if (value.isBlank()) Brand.muted else Brand.ink, style = Type.body)
        DateFieldIcon(label)
    }
}

// Picks the one member the task is assigned to; the "none" chip clears the assignee.
@Composable
private fun AssigneePicker(
    members: List<CareMember>,
    assigneeId: String,
    onAssigneeChange: (String) -> Unit,
    enabled: Boolean,
    allowNone: Boolean,
    noneLabel: String
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.small)) {
        // The "none" chip is selected when assigneeId is blank and sends an empty string to clear
        // the assignee.
        if (allowNone) {
            FilterChip(
                selected = assigneeId.isBlank(),
                onClick = { onAssigneeChange("") },
                label = { Text(noneLabel) },
                enabled = enabled
            )
        }
        // A blank nickname falls back to a generic member label; ChipAvatar gets no type here, so
        // a member without a photo shows the person icon.
        members.forEach { member ->
            FilterChip(
                selected = assigneeId == member.id,
                onClick = { onAssigneeChange(member.id) },
                label = { Text(member.nickname.ifBlank { "家庭成员" }) },
                enabled = enabled,
                leadingIcon = { ChipAvatar(member.avatar, member.nickname) }
            )
        }
    }
}
