/*
 * Builds a pet's profile page and the section pieces that it and PetDetailContent share.
 * PetDetailScreen takes every value and callback from its caller and passes most of them to
 * PetDetailContent, which appears once the detail exists. The transfer, return and delete stages
 * are remembered MutableState objects handed down whole. PetDetailContent writes 1 into one of
 * them, and this screen, recomposing on that write, shows the matching dialog after the page
 * column; the dialogs set it back to 0. HealthOverview and GrowthTimeline render inside
 * ProfileGroup cards, and ProfileFact and ReminderCard draw the labelled rows with their muted
 * placeholders.
 */
package com.talnolin.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.MonitorWeight
import androidx.compose.material.icons.outlined.Timeline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnolin.app.data.FoodRecord
import com.talnolin.app.data.HealthOverviewRecord
import com.talnolin.app.data.HealthOverviewWeight
import com.talnolin.app.data.HealthRecord
import com.talnolin.app.data.Pet
import com.talnolin.app.data.PetDetail
import com.talnolin.app.data.PetTimeline
import com.talnolin.app.data.PetWeightRecord
import com.talnolin.app.data.ReminderSummary
import com.talnolin.app.data.healthDate
import com.talnolin.app.data.petHealthOverview
import com.talnolin.app.data.phoneValidation
import org.json.JSONObject

/**
 * One pet's profile. The sections come from PetDetailContent; the management buttons there only
 * raise a stage to 1, and this screen shows the matching confirmation and runs the action.
 * onSwitch and onRemoveMember are taken as the page passes them; no part of this page offers them.
 * onHealth opens a new health record for this pet.
 */
@Composable
fun PetDetailScreen(
    data: PetDetail?,
    busy: Boolean,
    error: String,
    canWrite: Boolean,
    message: String,
    saving: Boolean,
    onBack: () -> Unit,
    onReload: () -> Unit,
    onSwitch: (String) -> Unit,
    onEdit: () -> Unit,
    petPreview: Pet?,
    onReminders: (() -> Unit)?,
    healthFocus: Boolean,
    healthFocusId: String?,
    detailHealth: List<HealthRecord>,
    detailWeights: List<PetWeightRecord>,
    detailHealthBusy: Boolean,
    detailHealthError: String,
    onDetailHealthOpen: (HealthRecord) -> Unit,
    onDetailHealthRetry: () -> Unit,
    canManageSharing: Boolean,
    canReturnHome: Boolean,
    onLeaveShare: () -> Unit,
    onRemoveMember: (String) -> Unit,
    transferRecipient: JSONObject?,
    onCreateTransfer: (String) -> Unit,
    transferFamilies: List<JSONObject>,
    transferFamilyId: String,
    onCreateFamilyTransfer: (String) -> Unit,
    detailFood: List<FoodRecord>,
    detailFoodTotal: Int,
    detailFoodBusy: Boolean,
    detailFoodError: String,
    onDetailFoodAdd: () -> Unit,
    onDetailFoodOpen: (FoodRecord) -> Unit,
    timelineItems: PetTimeline?,
    timelineBusy: Boolean,
    timelineError: String,
    onTimelineRetry: () -> Unit,
    onTimelineShowMore: () -> Unit,
    timelineHasMore: Boolean = false,
    onHealth: () -> Unit = {},
    onRecordWeight: (Double, String) -> Unit = { _, _ -> },
    onDelete: () -> Unit = {},
) {
    // The preview is the pet as the list knew it, shown until the detail arrives.
    val pet = data?.pet ?: petPreview
    // Handed down as healthSectionRequester; the effect below calls bringIntoView on it, so the
    // page scrolls to the health section when healthFocus is set.
    val healthRequester = remember { BringIntoViewRequester() }
    // Each stage is 0 while its dialog is hidden and 1 while it shows. The MutableState objects
    // themselves, not their values, go to PetDetailContent, so its writes reach the stage checks
    // after the page column.
    val transferStage = remember { mutableStateOf(0) }
    val returnStage = remember { mutableStateOf(0) }
    val deleteStage = remember { mutableStateOf(0) }
    // The family picked in the transfer dialog, as id to name; null means the dialog falls back to
    // transferFamilyId.
    val selectedFamily = remember { mutableStateOf<Pair<String, String>?>(null) }
    // The phone typed in the transfer dialog, held at screen level so it survives the dialog's
    // recompositions and the family step.
    val transferPhone = remember { mutableStateOf("") }
    // The phone as it was at the last confirm press. The family list shows only while this equals
    // transferPhone, which ties the recipient's families to the number they were fetched for.
    val previewedPhone = remember { mutableStateOf("") }
    // A blank family id transfers by phone alone; the model asks for a family when the recipient
    // has several.
    val onTransferPet: (String, String) -> Unit = { phone, familyId ->
        if (familyId.isBlank()) onCreateTransfer(phone) else onCreateFamilyTransfer(familyId)
    }
    // Keyed on data != null as well as on healthFocus, so a focus set before the detail loads
    // still scrolls once the detail arrives and the section exists; while data is null the call is
    // skipped.
    LaunchedEffect(healthFocus, data != null) {
        if (healthFocus && data != null) healthRequester.bringIntoView()
    }
    Column(Modifier.fillMaxSize().background(Brand.ground).safeDrawingPadding()) {
        // A null pet or a blank name falls back to the generic title. The edit action needs both
        // write access and a loaded detail, and back is disabled while saving.
        PetPageHeader(
            pet?.name?.ifBlank { null } ?: "宠物档案",
            onBack,
            action = if (canWrite && data != null) "编辑档案" else null,
            backEnabled = !saving,
            onAction = onEdit,
        )
        // The whole page body scrolls as one column; the bottom padding leaves room under the last
        // section.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = Space.page, end = Space.page, bottom = Space.bottom),
            verticalArrangement = Arrangement.spacedBy(Space.page),
        ) {
            // pet comes from the detail or, before that loads, from the preview, so the header row
            // can show at once; with neither it is skipped.
            if (pet != null) {
                // The same "pet/<id>" key that PetCard builds, so this avatar and name pair with
                // the card's for the shared transition.
                val entity = "pet/${pet.id}"
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.medium)) {
                    PetAvatar(pet.species, pet.name, Modifier.size(72.dp).entityPart(entity, "avatar"), pet.avatar)
                    Column(Modifier.weight(1f)) {
                        Text(pet.name, Modifier.entityPart(entity, "name"), style = Type.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Blank parts are dropped before joining, e.g. speciesText "Cat",
                        // genderText "", breed "Shorthair" and ageText "2y" give "Cat · Shorthair
                        // · 2y".
                        Text(
                            listOf(pet.speciesText, pet.genderText, pet.breed, pet.ageText).filter(String::isNotBlank).joinToString(" · "),
                            color = Brand.muted,
                            style = Type.small,
                        )
                    }
                }
            }
            // The same message also shows inside the transfer dialog while that dialog is open.
            if (message.isNotBlank()) {
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(Radius.control), color = Brand.mintSurface) {
                    Text(message, Modifier.padding(Space.medium), style = Type.body)
                }
            }
            // Tells ErrorState whether a detail is already on screen and whether a load is
            // running; retry goes through onReload.
            if (error.isNotBlank()) ErrorState(error, data != null, busy, onReload)
            // The bar shows only during the first load; a reload while a detail is already shown
            // draws no bar here.
            if (data == null && busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Brand.orange, trackColor = Brand.peach)
            // Animates the sections in when the detail arrives. canDelete takes canManageSharing,
            // and food errors retry through the whole-page onReload.
            AnimatedVisibility(data != null) {
                PetDetailContent(
                    detail = data,
                    canWrite = canWrite,
                    saving = saving,
                    healthSectionRequester = healthRequester,
                    timeline = timelineItems,
                    timelineBusy = timelineBusy,
                    timelineError = timelineError,
                    onTimelineRetry = onTimelineRetry,
                    timelineHasMore = timelineHasMore,
                    onTimelineShowMore = onTimelineShowMore,
                    canDelete = canManageSharing,
                    canReturnHome = canReturnHome,
                    onReminders = onReminders,
                    foodRecords = detailFood,
                    foodTotal = detailFoodTotal,
                    foodBusy = detailFoodBusy,
                    foodError = detailFoodError,
                    onAddFood = onDetailFoodAdd,
                    onFoodRetry = onReload,
                    onOpenFood = onDetailFoodOpen,
                    onHealth = onHealth,
                    healthRecords = detailHealth,
                    onOpenHealthRecord = onDetailHealthOpen,
                    weights = detailWeights,
                    healthBusy = detailHealthBusy,
                    healthError = detailHealthError,
                    onRecordWeight = onRecordWeight,
                    onHealthRetry = onDetailHealthRetry,
                    onRefresh = onReload,
                    focusWeightId = healthFocusId,
                    onTransferPet = onTransferPet,
                    busy = busy,
                    transferStage = transferStage,
                    returnStage = returnStage,
                    onDelete = onDelete,
                    deleteStage = deleteStage,
                )
            }
        }
    }
    // Empty when no pet is known, so the dialog titles then read without a name.
    val name = pet?.name.orEmpty()
    // Only dismissal when not saving sets transferStage back to 0 in this branch; a confirm leaves
    // the dialog open.
    if (transferStage.value == 1) {
        // The family choice belongs to the phone it was previewed for; editing the phone asks anew.
        val choosing = transferRecipient != null && transferFamilies.size > 1 && previewedPhone.value == transferPhone.value
        // An explicit pick wins; otherwise the model's transferFamilyId marks the preselected
        // radio.
        val chosenFamily = selectedFamily.value?.first ?: transferFamilyId
        // Dismissing is ignored while saving, so the dialog cannot close in the middle of a
        // request.
        AlertDialog(
            onDismissRequest = { if (!saving) transferStage.value = 0 },
            title = { Text("转移$name") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(Space.small)) {
                    Text("输入对方的注册手机号，宠物会转入对方的家庭，你将不再看到它的档案。", color = Brand.muted, style = Type.small)
                    // Keeps only digits, at most 11, e.g. pasting "123-4567-8901" yields
                    // "12345678901".
                    OutlinedTextField(
                        transferPhone.value,
                        { transferPhone.value = it.filter(Char::isDigit).take(11) },
                        Modifier.fillMaxWidth(),
                        enabled = !saving,
                        label = { Text("对方手机号") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                    )
                    // Shown only for a recipient with more than one family, and only while the
                    // phone is unchanged since the last confirm.
                    if (choosing) {
                        // optString gives an empty string for a missing nickname, so the line then
                        // starts with the space.
                        Text("${transferRecipient?.optString("nickname").orEmpty()} 加入了多个家庭，请选择转入的家庭", style = Type.small)
                        // Each family object gives its id and name through optString; tapping the
                        // whole row and tapping its radio both set the pick.
                        transferFamilies.forEach { family ->
                            val id = family.optString("id")
                            val familyName = family.optString("name")
                            Row(
                                Modifier.fillMaxWidth().clickable(enabled = !saving) { selectedFamily.value = id to familyName },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Checked when this id matches the explicit pick or, when nothing
                                // has been picked, transferFamilyId.
                                RadioButton(chosenFamily == id, { selectedFamily.value = id to familyName }, enabled = !saving)
                                // The family name is wrapped in TransferFamilyLabel, whose Content
                                // runs with the label as receiver.
                                with(TransferFamilyLabel(familyName)) { Content() }
                            }
                        }
                    }
                    // Model messages also show under the form, because the dialog covers the
                    // page's banner.
                    if (message.isNotBlank()) Text(message, color = Brand.muted, style = Type.small)
                }
            },
            confirmButton = {
                PetActionButton("确认转移", enabled = phoneValidation(transferPhone.value) == null, loading = saving) {
                    // Records the phone before sending. On the first press choosing is false, so
                    // the pet transfers by phone with a blank family. If the recipient then has
                    // several families, choosing turns true and the next press sends chosenFamily;
                    // editing the phone makes choosing false again.
                    previewedPhone.value = transferPhone.value
                    onTransferPet(transferPhone.value, if (choosing) chosenFamily else "")
                }
            },
            dismissButton = { TransferCancelButton(transferStage, selectedFamily, transferPhone, previewedPhone).Content() },
        )
    }
    // Confirm sets the stage to 0 before calling onLeaveShare, so this dialog closes at once.
    if (returnStage.value == 1) {
        StageDialog("送$name 回原来的家？", "它会回到原来的家庭，当前家庭将不再看到它的档案。", "送回家", saving, { returnStage.value = 0 }) {
            returnStage.value = 0
            onLeaveShare()
        }
    }
    if (deleteStage.value == 1) {
        // Same order as the return dialog: the stage is hidden first, then onDelete runs.
        StageDialog("移除$name？", "移除后，它的档案和记录都将删除，无法恢复。", "移除", saving, { deleteStage.value = 0 }) {
            deleteStage.value = 0
            onDelete()
        }
    }
}

/**
 * A confirmation with title, body and action. Cancel and a tap outside both call onCancel, and the
 * confirm button shows loading while saving.
 */
@Composable
private fun StageDialog(title: String, text: String, confirm: String, saving: Boolean, onCancel: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { PetActionButton(confirm, loading = saving, onClick = onConfirm) },
        dismissButton = { TextButton(onCancel) { Text("取消") } },
    )
}

/**
 * Titled card used by each profile section; the content runs in the inner Column's ColumnScope,
 * with page padding and medium spacing.
 */
@Composable
internal fun ProfileGroup(title: String, icon: ImageVector, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Space.small)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.small)) {
            Icon(icon, null, Modifier.size(20.dp), tint = Brand.orange)
            Text(title, style = Type.title)
        }
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(Radius.card), color = Brand.surface) {
            Column(Modifier.padding(Space.page), verticalArrangement = Arrangement.spacedBy(Space.medium), content = content)
        }
    }
}

/** The next planned reminder of one kind; none planned shows a muted placeholder. */
@Composable
internal fun ReminderCard(title: String, summary: ReminderSummary?, icon: ImageVector) {
    // Red only when a summary exists and is overdue; the tint colours both the icon and the date
    // line.
    val tint = if (summary?.overdue == true) Brand.danger else Brand.orange
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(Radius.card), color = Brand.surface) {
        Row(Modifier.padding(Space.page), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.medium)) {
            Icon(icon, null, Modifier.size(24.dp), tint = tint)
            Column(Modifier.weight(1f)) {
                Text(title, color = Brand.muted, style = Type.small)
                // A null summary or a blank title shows the placeholder, but the text is muted
                // only for a null summary.
                Text(summary?.title?.ifBlank { null } ?: "暂无安排", style = Type.cardTitle, color = if (summary == null) Brand.muted else Brand.ink)
                if (summary != null) {
                    // An overdue summary puts the overdue prefix before healthDate(dueAt), and
                    // both are drawn in the red tint.
                    Text((if (summary.overdue) "已逾期 · " else "") + healthDate(summary.dueAt), color = tint, style = Type.small)
                }
            }
        }
    }
}

/** One labelled value; a blank value shows the muted "未填写" placeholder. */
@Composable
internal fun ProfileFact(label: String, value: String, icon: ImageVector, modifier: Modifier = Modifier) {
    // Top alignment keeps the icon beside the label when the value wraps.
    Row(modifier, verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Space.small)) {
        Icon(icon, null, Modifier.size(18.dp), tint = Brand.orange)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, color = Brand.muted, style = Type.small)
            Text(value.ifBlank { "未填写" }, color = if (value.isBlank()) Brand.muted else Brand.ink, style = Type.body)
        }
    }
}

/**
 * Weights and health records of the pet with a weight entry. The focused weight (opened from a
 * notification or the health page) is highlighted.
 */
@Composable
internal fun HealthOverview(
    detail: PetDetail,
    onAddHealth: () -> Unit,
    records: List<HealthRecord>,
    onOpenRecord: (HealthRecord) -> Unit,
    weights: List<PetWeightRecord>,
    healthBusy: Boolean,
    healthError: String?,
    canWrite: Boolean,
    onRecordWeight: (Double, String) -> Unit,
    onHealthRetry: () -> Unit,
    onManageReminders: (() -> Unit)?,
    focusWeightId: String?,
) {
    // Records are reduced to type and attachment count, and weights to time and value, before
    // petHealthOverview derives the latest weight, the change and the record count used below.
    val summary = petHealthOverview(
        records.map { HealthOverviewRecord(it.type, it.attachments.size) },
        weights.map { HealthOverviewWeight(it.recordedAt, it.weight) },
    )
    // The weight form state is remembered per pet id, so moving to another pet starts with empty
    // fields and no error.
    var weight by remember(detail.pet.id) { mutableStateOf("") }
    var note by remember(detail.pet.id) { mutableStateOf("") }
    var weightError by remember(detail.pet.id) { mutableStateOf("") }
    ProfileGroup("健康档案", Icons.Outlined.MonitorHeart) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.page)) {
            // Weigh-ins win over the overview's figure, which may predate them.
            val latest = summary.latestWeight ?: detail.latestWeight?.weight
            // For example a latest weight of 4.2 shows "4.2 kg"; when neither source has a figure,
            // the no-weigh-in text shows.
            ProfileFact("最新体重", latest?.let { "$it kg" } ?: "暂无称重", Icons.Outlined.MonitorWeight, Modifier.weight(1f))
            // Positive changes get an explicit plus, e.g. 0.3 gives "+0.3 kg" and -0.3 gives "-0.3
            // kg"; a null change shows a dash.
            ProfileFact(
                "较上次",
                summary.weightChange?.let { if (it > 0) "+$it kg" else "$it kg" } ?: "—",
                Icons.Outlined.Timeline,
                Modifier.weight(1f),
            )
        }
        // Shows the larger of the two counts, e.g. healthCount 5 with 2 loaded records gives 5.
        // The value line joins the non-blank title, date and hospital of the last record.
        ProfileFact(
            "健康记录 ${maxOf(detail.healthCount, summary.recordCount)} 条 · 待办提醒 ${detail.pendingCount} 项",
            detail.lastHealth?.let { listOf(it.title, healthDate(it.recordDate), it.hospital).filter(String::isNotBlank).joinToString(" · ") } ?: "暂无健康记录",
            Icons.AutoMirrored.Outlined.Article,
        )
        // This bar runs on every health load, reloads included.
        if (healthBusy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Brand.orange, trackColor = Brand.peach)
        // The second argument tells ErrorState whether any health data is already shown.
        if (!healthError.isNullOrBlank()) ErrorState(healthError, records.isNotEmpty() || weights.isNotEmpty(), healthBusy, onHealthRetry)
        // Only the first three records, in the order they are given; the weights below are
        // re-sorted newest recordedAt first and also capped at three.
        records.take(3).forEach { record ->
            Column(Modifier.fillMaxWidth().clickable { onOpenRecord(record) }.padding(vertical = Space.tiny)) {
                Text("${record.typeText} · ${record.title}", style = Type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(healthDate(record.recordDate), color = Brand.muted, style = Type.small)
            }
        }
        weights.sortedByDescending { it.recordedAt }.take(3).forEach { record ->
            val focused = record.id == focusWeightId
            // The weight whose id equals focusWeightId gets the mint background; a null id or no
            // match leaves every row plain.
            Row(
                Modifier.fillMaxWidth().background(if (focused) Brand.mintSurface else Brand.surface, RoundedCornerShape(Radius.small)).padding(Space.tiny),
                horizontalArrangement = Arrangement.spacedBy(Space.small),
            ) {
                Text("${record.weight} kg", style = Type.bodyStrong)
                // A blank note is dropped, leaving only the date.
                Text(listOf(healthDate(record.recordedAt), record.note).filter(String::isNotBlank).joinToString(" · "), color = Brand.muted, style = Type.small)
            }
        }
        // Readers still see the figures, but get no weight form and no add-record button.
        if (canWrite) {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.small), verticalAlignment = Alignment.CenterVertically) {
                // Any edit clears the weight error, so the red state ends as soon as the user
                // retypes.
                OutlinedTextField(
                    weight,
                    { weight = it; weightError = "" },
                    Modifier.weight(1f),
                    label = { Text("体重（kg）") },
                    isError = weightError.isNotEmpty(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                OutlinedTextField(note, { note = it }, Modifier.weight(1f), label = { Text("备注") }, singleLine = true)
            }
            if (weightError.isNotEmpty()) Text(weightError, color = Brand.danger, style = Type.small)
            Row(horizontalArrangement = Arrangement.spacedBy(Space.small), verticalAlignment = Alignment.CenterVertically) {
                PetActionButton("记录体重") {
                    // The input is trimmed and then parsed, e.g. " 4.5 " gives 4.5 and is sent
                    // with the trimmed note. "0", "-1", "4,5" or a blank field fail and set the
                    // error instead.
                    val value = weight.trim().toDoubleOrNull()
                    if (value == null || value <= 0) {
                        weightError = "请输入大于 0 的体重"
                    } else {
                        onRecordWeight(value, note.trim())
                        // The fields clear only after onRecordWeight is called; a rejected value
                        // keeps what was typed.
                        weight = ""
                        note = ""
                    }
                }
                PetActionButton("添加健康记录", onClick = onAddHealth)
            }
        }
        // The link appears only when a reminders callback is given.
        onManageReminders?.let { TextButton(it) { Text("管理提醒", color = Brand.orange) } }
    }
}

/** The pet's growth events, newest first as the server sends them, a page at a time. */
@Composable
internal fun GrowthTimeline(
    timeline: PetTimeline?,
    busy: Boolean,
    errorMessage: String?,
    onRetry: () -> Unit,
    hasMore: Boolean,
    onShowMore: () -> Unit,
) {
    // The section title and card come from ProfileGroup.
    ProfileGroup("成长时间轴", Icons.Outlined.Timeline) {
        // The summary line drops a blank age; the three counts always show, even when they are
        // zero.
        timeline?.summary?.let { summary ->
            Text(
                listOf(summary.ageText, "称重 ${summary.weightCount} 次", "健康记录 ${summary.healthRecordCount} 条", "照片 ${summary.photoCount} 张")
                    .filter(String::isNotBlank).joinToString(" · "),
                color = Brand.muted,
                style = Type.small,
            )
        }
        // ErrorState is told whether a timeline is already loaded and whether a load is running.
        if (!errorMessage.isNullOrBlank()) ErrorState(errorMessage, timeline != null, busy, onRetry)
        // The loading text shows only before the first page, and the empty text only for a loaded
        // timeline with no events; otherwise neither shows.
        when {
            timeline == null && busy -> Text("正在读取成长记录…", color = Brand.muted, style = Type.small)
            timeline != null && timeline.events.isEmpty() -> Text("还没有成长记录", color = Brand.muted, style = Type.small)
        }
        // Events render in the order received.
        timeline?.events?.forEach { event ->
            Column(Modifier.fillMaxWidth()) {
                Text(event.title, style = Type.bodyStrong, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(listOf(healthDate(event.occurredAt), event.subtitle).filter(String::isNotBlank).joinToString(" · "), color = Brand.muted, style = Type.small)
            }
        }
        // Disabled while busy, so another page is not requested during a load.
        if (hasMore) TextButton(onShowMore, enabled = !busy) { Text("查看更多", color = Brand.orange) }
    }
}
