/*
 * Draws the pet health pages: the list of health events with the weight card and allergy card
 * above it, the detail page of one record, and the form that creates or edits a record.
 * HealthScreen reads a shared HealthModel and sends user actions back to it. The detail and form
 * screens take plain values and callbacks, and keep their dialog state in remembered holders that
 * child composables also read and write. Weight and attachment-note dialogs close by watching
 * model fields: a save-version counter for weights, and a busy flag falling back to false for
 * notes. Attachment thumbnails and previews load bitmaps off the main thread, and a failed load
 * shows a placeholder instead.
 */
package com.talnolin.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnolin.app.HealthModel
import com.talnolin.app.R
import com.talnolin.app.data.HealthDraft
import com.talnolin.app.data.HealthRecord
import com.talnolin.app.data.HealthWeightRangePoint
import com.talnolin.app.data.Pet
import com.talnolin.app.data.PetWeightRecord
import com.talnolin.app.data.healthDate
import com.talnolin.app.data.healthModulePolicies
import com.talnolin.app.data.healthTypes
import com.talnolin.app.data.healthWeightsInRange
import com.talnolin.app.data.healthZone
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * addRequest counts taps on the shell's add button while this page shows; each new value asks
 * whether to record an event or add health files, and onAddStart opens that form.
 */
@Composable
fun HealthScreen(
    data: HealthModel,
    globalPetId: String,
    onPetChange: (String) -> Unit,
    onBack: () -> Unit,
    onReload: () -> Unit,
    addRequest: Int,
    onAddStart: (Boolean) -> Unit,
    onPets: () -> Unit,
) {
    // The value on entry is an old tap; only later values open the choice.
    var handledRequest by remember { mutableStateOf(addRequest) }
    // Holds the open weight dialog, or null when none is open. The same holder goes to
    // HealthWeightListItem, which can open it for an edit, and to the create button below.
    val weightEditor = remember { mutableStateOf<WeightEditor?>(null) }
    // Holds the weightSaveVersion that was current when the dialog opened. The effect inside the
    // dialog compares against it, so only a save made after opening closes the dialog.
    val openedWeightVersion = remember { mutableStateOf(data.weightSaveVersion) }
    val records = data.records
    // Reloads the allergens each time the selected pet changes, including on first composition.
    LaunchedEffect(data.selectedPetId) { data.loadAllergens() }
    Column(Modifier.fillMaxSize().background(Brand.ground).statusBarsPadding()) {
        // The header's refresh action is disabled while the model is busy, so a reload cannot
        // start twice.
        PetPageHeader("健康记录", onBack, "刷新", actionEnabled = !data.busy, onAction = onReload)
        // Item keys are fixed strings plus record ids. Compose requires every key in one
        // LazyColumn to be unique, so a record id equal to another record's id or to a fixed key
        // such as "pet" would break the list.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = Space.page, vertical = Space.small),
            verticalArrangement = Arrangement.spacedBy(Space.small),
        ) {
            // Only a pet list that has loaded and is empty counts. A null list means it has not
            // loaded yet and falls through to the normal items.
            if (data.pets?.isEmpty() == true) {
                // Returning here leaves the no-pets row as the only item, so the weight, allergy,
                // filter and record items are skipped.
                item(key = "no-pets") { HealthListNoPetsItem(onPets)(this) }
                return@LazyColumn
            }
            // A blank selectedPetId falls back to globalPetId. Switching pets is locked while a
            // weight or allergens save is running, so a save cannot finish under another pet.
            item(key = "pet") {
                GlobalPetPicker(
                    data.pets.orEmpty(),
                    data.selectedPetId.ifBlank { globalPetId },
                    !data.weightBusy && !data.allergensSaving,
                    onSelect = onPetChange,
                )
            }
            // The weight card and the create button share one item, so they scroll together.
            item(key = "weights") {
                Column(verticalArrangement = Arrangement.spacedBy(Space.small)) {
                    // Passes the editor and opened-version holders so an edit started from a
                    // reading follows the same open and close rules as a new reading.
                    HealthWeightListItem(
                        data.weightRecords, data.selectedWeightRange, data.weightsBusy, data.weightsError, data.weightError,
                        data.canWrite, data.weightBusy, data::selectWeightRange, { data.refreshHealthSupport() },
                        data::deleteWeight, weightEditor, data::editWeight, data.weightSaveVersion, openedWeightVersion,
                    )(this@item)
                    // Only writers get the create button. It stays disabled while any weight
                    // dialog is open or a weight save runs.
                    if (data.canWrite) {
                        // Clears the draft and note, records the current save version, then opens
                        // the create dialog. Recording the version first keeps the close effect
                        // from firing on a save that happened earlier.
                        PetActionButton({
                            data.changeWeight("", "")
                            openedWeightVersion.value = data.weightSaveVersion
                            weightEditor.value = WeightEditor.Create
                        }, Modifier.fillMaxWidth(), enabled = !data.weightBusy && weightEditor.value == null) { Text("记录体重") }
                    }
                }
            }
            // The allergy card reads and writes the model directly.
            item(key = "allergens") { HealthAllergens(data) }
            // The filter chips scroll sideways, since the policies may not fit on one line.
            item(key = "types") {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Space.small)) {
                    healthModulePolicies.forEach { policy ->
                        val value = policy.type.orEmpty()
                        // A policy whose type is null filters with an empty string. Its chip is
                        // selected when data.type is that empty string.
                        FilterChip(data.type == value, { data.filter(value) }, { Text(policy.label) }, Modifier.testTag("health-filter-${policy.key}"))
                    }
                }
            }
            // The optional message, error, spinner and empty rows come before the records, in that
            // order.
            if (data.message.isNotBlank()) item(key = "message") { HealthListMessageItem(data.message)(this) }
            // The retry row also gets the current records and busy flag.
            if (data.error.isNotBlank()) item(key = "error") { HealthListErrorItem(data.error, records, data.busy) { data.load() }(this) }
            // The spinner shows only before any records have loaded. A reload with records already
            // on screen keeps them visible instead.
            if (records == null && data.busy) item(key = "loading") { CircularProgressIndicator(Modifier.padding(Space.page)) }
            // The empty state needs a finished load with zero records. Writers get a hint about
            // the add button; readers are told that family records will appear here.
            if (records != null && records.isEmpty() && !data.busy) item(key = "empty") {
                EmptyState("还没有健康记录", if (data.canWrite) "点击右下角加号记录疫苗、驱虫和就诊" else "家人记录的健康事件会显示在这里", R.drawable.mascot_dog_lying)
            }
            // Each record row opens its detail through data.show.
            records.orEmpty().forEach { record ->
                item(key = record.id) { HealthRecordRow(record, HealthRecordOpenAction({ data.show(it) }, record)) }
            }
            // The load-more button is disabled while busy, and its label changes to a loading text
            // during a load.
            if (data.hasMore) item(key = "more") {
                PetActionButton({ data.load(true) }, Modifier.fillMaxWidth(), enabled = !data.busy) { Text(if (data.busy) "正在加载…" else "加载更多") }
            }
        }
    }
    // Example: addRequest is 3 on entry, so handledRequest starts at 3. One tap makes it 4, which
    // shows the sheet. Dismissing or choosing sets handledRequest to 4 and hides the sheet until
    // the next tap.
    if (addRequest != handledRequest) {
        // The third argument is an empty string, so neither option starts out selected.
        SelectionSheet(
            "添加",
            listOf(SelectionOption("event", "记录健康事件"), SelectionOption("file", "添加健康文件")),
            "",
            { handledRequest = addRequest },
            { choice ->
                handledRequest = addRequest
                // The "file" option passes true and the "event" option passes false, so onAddStart
                // learns which form to open.
                onAddStart(choice == "file")
            },
        )
    }
    // The same dialog serves both kinds of editor. Only an Edit editor carries the record being
    // changed.
    weightEditor.value?.let { editor ->
        // A save bumps weightSaveVersion; the editor closes on the first save after it opened.
        LaunchedEffect(data.weightSaveVersion) {
            // When the dialog first appears the versions are equal, so the effect does nothing. A
            // later save changes the key, the effect runs again and the dialog closes.
            if (data.weightSaveVersion != openedWeightVersion.value) weightEditor.value = null
        }
        // Tapping outside or pressing back is ignored while a save runs, so the dialog stays up
        // until the save's outcome is known.
        AlertDialog(
            onDismissRequest = { if (!data.weightBusy) weightEditor.value = null },
            title = { Text(if (editor is WeightEditor.Edit) "修改体重" else "记录体重") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(Space.small)) {
                    // Each field passes the other field's current value, so changeWeight always
                    // receives both the weight and the note.
                    OutlinedTextField(data.weightDraft, { data.changeWeight(it, data.weightNote) }, Modifier.fillMaxWidth().testTag("health-weight"), label = { Text("体重（kg）") }, singleLine = true, enabled = !data.weightBusy)
                    OutlinedTextField(data.weightNote, { data.changeWeight(data.weightDraft, it) }, Modifier.fillMaxWidth(), label = { Text("备注") }, enabled = !data.weightBusy)
                    // weightError is also passed to HealthWeightListItem, so the same text can
                    // appear in the card behind the dialog.
                    if (data.weightError.isNotBlank()) Text(data.weightError, color = Brand.danger, style = Type.small)
                }
            },
            confirmButton = {
                Button({
                    // An edit saves against its own record, and a create saves a new reading.
                    // Either way the dialog closes only through the version effect.
                    if (editor is WeightEditor.Edit) data.saveWeightEdit(editor.record) else data.saveWeight()
                }, enabled = !data.weightBusy) { SaveButtonLabel(data.weightBusy) }
            },
            dismissButton = { TextButton({ weightEditor.value = null }, enabled = !data.weightBusy) { Text("取消") } },
        )
    }
}

/**
 * One record's card. Tapping anywhere on it calls onOpen.
 */
@Composable
private fun HealthRecordRow(record: HealthRecord, onOpen: () -> Unit) {
    Surface(Modifier.fillMaxWidth().clickable(onClick = onOpen), shape = RoundedCornerShape(Radius.card), color = Brand.surface) {
        Column(Modifier.padding(Space.page), verticalArrangement = Arrangement.spacedBy(Space.tiny)) {
            Text(record.title, style = Type.cardTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Blank parts are dropped before joining. Example: a type text, a date and a blank
            // hospital give two parts joined by one " · ".
            val meta = listOf(record.typeText, healthDate(record.recordDate), record.hospital).filter { it.isNotBlank() }
            Text(meta.joinToString(" · "), color = Brand.muted, style = Type.small)
            // The next-due line appears only when the record has a due date.
            if (record.nextDueAt.isNotBlank()) Text("下次：${healthDate(record.nextDueAt)}", color = Brand.orange, style = Type.small)
            // Shows the number of attachments, not their names.
            if (record.attachments.isNotEmpty()) Text("${record.attachments.size} 个附件", color = Brand.muted, style = Type.small)
        }
    }
}

/**
 * The allergy card. Editing needs write access and a finished load. The save button also needs the
 * draft to differ from the saved value, so an unchanged text cannot be saved again.
 */
@Composable
private fun HealthAllergens(data: HealthModel) {
    // The card shows for readers too. For them both the field and the save button are unavailable.
    InfoCard("过敏史") {
        OutlinedTextField(
            data.allergensDraft,
            data::changeAllergens,
            Modifier.fillMaxWidth().testTag("health-allergens"),
            enabled = data.canWrite && data.allergensLoaded && !data.allergensSaving,
            placeholder = { Text(if (data.allergensBusy) "正在读取…" else "例如：鸡肉、某些药物") },
            minLines = 2,
            shape = RoundedCornerShape(Radius.control),
        )
        // Shows the load or save error under the field.
        if (data.allergensError.isNotBlank()) Text(data.allergensError, color = Brand.danger, style = Type.small)
        if (data.canWrite) {
            // The label switches to the saving text while a save runs.
            PetActionButton(
                data::saveAllergens,
                enabled = data.allergensLoaded && !data.allergensBusy && !data.allergensSaving && data.allergensDraft != data.allergens,
            ) { Text(if (data.allergensSaving) "保存中…" else "保存过敏史") }
        }
    }
}

// The ranges selectWeightRange accepts, with their chip labels.
private val weightRanges = linkedMapOf("7" to "7天", "30" to "30天", "90" to "90天", "all" to "全部")

/**
 * Weights of the chosen range as a trend line and a list, newest first; each reading can be edited
 * or deleted by a writer.
 */
@Composable
internal fun HealthWeightOverview(
    weights: List<PetWeightRecord>,
    weightRange: String,
    weightsBusy: Boolean,
    weightsError: String?,
    weightError: String?,
    canWrite: Boolean,
    weightBusy: Boolean,
    onWeightRange: (String) -> Unit,
    onSupportRefresh: () -> Unit,
    onDeleteWeight: (PetWeightRecord) -> Unit,
    onEditWeight: (PetWeightRecord) -> Unit,
) {
    // Filters the readings to the chosen range against the current time. A point keeps only id,
    // time and weight, so the list below looks the full record up again by id.
    val points = healthWeightsInRange(weights.map { HealthWeightRangePoint(it.id, it.recordedAt, it.weight) }, weightRange, System.currentTimeMillis())
    // Maps each point back to its record, dropping any id with no match, and shows them in the
    // reverse of the points' order.
    val shown = points.mapNotNull { point -> weights.firstOrNull { it.id == point.id } }.asReversed()
    InfoCard("体重") {
        // The range chips scroll sideways beside a fixed refresh button, which is disabled during
        // a load.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Space.small)) {
                weightRanges.forEach { (value, label) -> FilterChip(weightRange == value, { onWeightRange(value) }, { Text(label) }) }
            }
            IconButton(onSupportRefresh, enabled = !weightsBusy) { Icon(Icons.Outlined.Refresh, "刷新体重") }
        }
        when {
            // Only the first true case shows: loading, then the load error, then the empty text.
            weightsBusy -> Text("正在读取体重…", color = Brand.muted, style = Type.small)
            !weightsError.isNullOrBlank() -> Text(weightsError, color = Brand.danger, style = Type.small)
            shown.isEmpty() -> Text("这段时间还没有体重记录", color = Brand.muted, style = Type.small)
        }
        // A line needs at least two points, so one reading draws no chart. This also keeps the
        // step below from dividing by zero.
        if (points.size > 1) {
            val line = Brand.orange
            Canvas(Modifier.fillMaxWidth().height(96.dp)) {
                val low = points.minOf { it.weight }
                // When all weights are equal the span would be zero, so it falls back to 1.0.
                // Every point then lands at the bottom edge.
                val span = (points.maxOf { it.weight } - low).takeIf { it > 0 } ?: 1.0
                // Spreads the points evenly across the width by index, not by time. Example: three
                // points on a 300px wide canvas give a step of 150px.
                val step = size.width / (points.size - 1)
                points.zipWithNext().forEachIndexed { index, (a, b) ->
                    fun y(weight: Double) = (size.height * (1 - (weight - low) / span)).toFloat()
                    drawLine(line, Offset(step * index, y(a.weight)), Offset(step * (index + 1), y(b.weight)), strokeWidth = 4f)
                }
            }
        }
        // weightError, from a save or delete, shows apart from weightsError, from the list load,
        // so both can appear at once.
        if (!weightError.isNullOrBlank()) Text(weightError, color = Brand.danger, style = Type.small)
        // One row per reading in the range. Edit and delete appear only for writers and are
        // disabled while a weight change runs.
        shown.forEach { record ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.small)) {
                Column(Modifier.weight(1f)) {
                    Text("${record.weight} kg", style = Type.bodyStrong)
                    Text(listOf(healthDate(record.recordedAt), record.note).filter { it.isNotBlank() }.joinToString(" · "), color = Brand.muted, style = Type.small)
                }
                if (canWrite) {
                    TextButton({ onEditWeight(record) }, enabled = !weightBusy) { Text("修改") }
                    TextButton({ onDeleteWeight(record) }, enabled = !weightBusy) { Text("删除", color = Brand.danger) }
                }
            }
        }
    }
}

/**
 * Shows one record's facts and attachments, with delete and attachment-note actions for writers. A
 * null detail shows a not-found text. Delete confirmation, image preview and note editing each run
 * in their own dialog.
 */
@Composable
fun HealthDetailScreen(
    detail: HealthRecord?,
    canWrite: Boolean,
    saving: Boolean,
    message: String,
    error: String,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onUpdateAttachmentNote: (HealthRecord, String, String) -> Unit,
    attachmentNoteBusy: Boolean,
) {
    // The attachment being previewed, or null when no preview is open.
    val previewTarget = remember { mutableStateOf<String?>(null) }
    // The attachment being noted, as its id paired with a second value that this screen does not
    // read, or null when no note dialog is open.
    val noteTarget = remember { mutableStateOf<Pair<String, String>?>(null) }
    val noteDraft = remember { mutableStateOf("") }
    // Set when the note dialog sends a save. Used to tell that save's end apart from other changes
    // of the busy flag.
    var noteSent by remember { mutableStateOf(false) }
    // Keyed on the record id, so moving to another record drops a pending delete confirmation.
    var confirmDelete by remember(detail?.id) { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(Brand.ground).statusBarsPadding()) {
        // The edit action appears only for writers on an existing record, and is disabled while
        // saving.
        PetPageHeader("健康记录", onBack, if (canWrite && detail != null) "编辑记录" else null, !saving, !saving, onEdit)
        // With no record, only the not-found text shows below the header.
        if (detail == null) {
            Text("健康记录不存在或已被删除", Modifier.padding(Space.page), color = Brand.muted, style = Type.body)
            return@Column
        }
        Column(Modifier.weight(1f).formSaveScroll().padding(Space.page), verticalArrangement = Arrangement.spacedBy(Space.page)) {
            if (message.isNotBlank()) Text(message, color = Brand.green, style = Type.body)
            if (error.isNotBlank()) Text(error, color = Brand.danger, style = Type.body)
            InfoCard(detail.title) {
                HealthFact("类型", detail.typeText)
                HealthFact("宠物", detail.petName)
                HealthFact("日期", healthDate(detail.recordDate))
                HealthFact("医院 / 机构", detail.hospital)
                // Adds the known detail keys between the hospital and the next-due date.
                // HealthFact then hides any blank values.
                healthDetailFacts(detail.details).forEach { (label, value) -> HealthFact(label, value) }
                HealthFact("下次提醒", healthDate(detail.nextDueAt))
                HealthFact("描述", detail.description)
                HealthFact("记录人", detail.creator)
            }
            if (detail.attachments.isNotEmpty()) {
                InfoCard("附件") {
                    // Gets the preview and note holders, so its tiles open the dialogs below.
                    HealthAttachmentsContent(detail, canWrite, saving, attachmentNoteBusy, previewTarget, noteTarget, noteDraft)
                }
            }
            if (canWrite) {
                TextButton({ confirmDelete = true }, enabled = !saving) { Text("删除记录", color = Brand.danger) }
            }
        }
    }
    // The preview dialog shows a spinner until the bitmap has loaded.
    previewTarget.value?.let { target ->
        val loader = LocalPetImageLoader.current
        // Keyed on the target, so opening a different attachment starts with an empty bitmap
        // instead of the last image.
        val bitmap = remember(target) { mutableStateOf<Bitmap?>(null) }
        // Restarts when the target or the image loader changes. loadPreviewBitmap also receives
        // the preview holder itself.
        LaunchedEffect(target, loader) { loadPreviewBitmap(previewTarget, loader, bitmap) }
        AlertDialog(
            onDismissRequest = { previewTarget.value = null },
            confirmButton = { TextButton({ previewTarget.value = null }) { Text("关闭") } },
            text = {
                val shown = bitmap.value
                if (shown == null) CircularProgressIndicator() else Image(shown.asImageBitmap(), "附件预览", Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
            },
        )
    }
    // The note dialog stays open until the save it sent has finished.
    LaunchedEffect(attachmentNoteBusy) {
        // Needs both conditions: the flag alone would close the dialog when another save ends, and
        // noteSent alone would close it before this save starts.
        if (!attachmentNoteBusy && noteSent) {
            noteSent = false
            noteTarget.value = null
        }
    }
    // Copied to a local val so the lambdas below can use it as non-null after the checks.
    val record = detail
    // Only the attachment id is used. The dialog is skipped while no record is present.
    noteTarget.value?.let { (attachmentId, _) ->
        if (record == null) return@let
        // The note is capped at 255 characters as it is typed. Dismissing is blocked while a save
        // runs.
        AlertDialog(
            onDismissRequest = { if (!attachmentNoteBusy) noteTarget.value = null },
            title = { Text("附件备注") },
            text = { OutlinedTextField(noteDraft.value, { noteDraft.value = it.take(255) }, Modifier.fillMaxWidth(), enabled = !attachmentNoteBusy, minLines = 2) },
            confirmButton = {
                PetActionButton({
                    noteSent = true
                    // Sends the trimmed note. The dialog stays open until the busy flag falls back
                    // to false.
                    onUpdateAttachmentNote(record, attachmentId, noteDraft.value.trim())
                }, enabled = !attachmentNoteBusy) { HealthNoteSaveLabel(attachmentNoteBusy) }
            },
            dismissButton = { TextButton({ noteTarget.value = null }, enabled = !attachmentNoteBusy) { Text("取消") } },
        )
    }
    // Needs a record as well as the flag, because the record title goes into the warning.
    if (confirmDelete && record != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("删除健康记录") },
            text = { Text("确定删除「${record.title}」吗？附件会一并删除。") },
            confirmButton = {
                PetActionButton({
                    // Closes the dialog before calling onDelete, so it does not stay on screen
                    // during the delete.
                    confirmDelete = false
                    onDelete()
                }, enabled = !saving) { Text("删除") }
            },
            dismissButton = { PetActionButton({ confirmDelete = false }) { Text("取消") } },
        )
    }
}

// The detail keys HealthDraft writes, with their labels; other keys are not shown.
private fun healthDetailFacts(details: String): List<Pair<String, String>> {
    // Text that does not parse as a JSON object gives no facts instead of failing.
    val json = runCatching { JSONObject(details) }.getOrNull() ?: return emptyList()
    // Deworm codes map to display labels. A code missing from this map is shown as it is.
    val dewormTypes = mapOf("BOTH" to "体内外", "INTERNAL" to "体内", "EXTERNAL" to "体外")
    // The facts follow this list's order, whatever the order of keys in the JSON. Example:
    // {"dosage":"1","dewormType":"INTERNAL"} gives the deworm label first, then the dosage.
    return listOf("productName" to "产品名称", "batchNo" to "批号", "dewormType" to "驱虫方式", "dosage" to "用量", "frequency" to "频率", "durationDays" to "用药天数")
        .mapNotNull { (key, label) ->
            val value = if (json.isNull(key)) "" else json.optString(key)
            // isNull catches both missing keys and JSON nulls, so a JSON null is never shown as
            // text. Blank values are dropped.
            if (value.isBlank()) null else label to (if (key == "dewormType") dewormTypes[value] ?: value else value)
        }
}

// A detail page's label and value; a health record leaves out what it does not have.
@Composable
private fun HealthFact(label: String, value: String) {
    // Blank values draw nothing, so missing fields leave no empty rows.
    if (value.isNotBlank()) DetailFact(label, value)
}

/**
 * A muted label next to a value that takes the rest of the row's width.
 */
@Composable
internal fun DetailFact(label: String, value: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(Space.small)) {
        Text(label, color = Brand.muted, style = Type.small)
        Text(value, Modifier.weight(1f), style = Type.body)
    }
}

/**
 * One saved attachment of the detail: its picture, its note and the preview and note actions.
 */
@Composable
internal fun HealthAttachmentTile(
    url: String,
    note: String,
    image: Boolean,
    canWrite: Boolean,
    enabled: Boolean,
    onPreview: () -> Unit,
    onNote: () -> Unit,
) {
    // Only image attachments get a thumbnail and a view button. The note button is for writers and
    // follows enabled.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.small)) {
        if (image) HealthFormAttachmentPreview(url, false)
        // A blank note shows placeholder text in the muted color, and long notes are cut to two
        // lines.
        Text(note.ifBlank { "未填写备注" }, Modifier.weight(1f), color = if (note.isBlank()) Brand.muted else Brand.ink, style = Type.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (image) TextButton(onPreview) { Text("查看") }
        if (canWrite) TextButton(onNote, enabled = enabled) { Text("备注") }
    }
}

/**
 * A 56dp thumbnail. A pending pick is read from its content URI; a saved attachment comes through
 * the app's image loader.
 */
@Composable
internal fun HealthFormAttachmentPreview(target: String, pending: Boolean) {
    // The bitmap reloads whenever the target, the pending flag or the loader changes.
    val context = LocalContext.current
    val loader = LocalPetImageLoader.current
    val bitmap by produceState<Bitmap?>(null, target, pending, loader) {
        // Any failure leaves the value null, so the box shows the image icon.
        value = try {
            if (pending) {
                // A content URI is read on the IO dispatcher. A null stream gives a null bitmap.
                withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(Uri.parse(target))?.use {
                        // inSampleSize 8 decodes at one eighth of each side. Example: a 4000×3000
                        // photo decodes at 500×375, which is enough for a 56dp thumbnail.
                        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = 8 })
                    }
                }
            } else {
                // A missing loader gives null, and the placeholder stays.
                loader?.invoke(target)
            }
        } catch (error: CancellationException) {
            // Rethrows cancellation so produceState can stop when the keys change or the tile
            // leaves the screen. The catch below would otherwise swallow it.
            throw error
        } catch (_: Exception) {
            null
        }
    }
    // A fixed 56dp rounded box. The image is cropped to fill it.
    Box(Modifier.size(56.dp).clip(RoundedCornerShape(Radius.small)).background(Brand.peach), contentAlignment = Alignment.Center) {
        val shown = bitmap
        if (shown == null) Icon(Icons.Outlined.Image, null, tint = Brand.muted)
        else Image(shown.asImageBitmap(), null, Modifier.size(56.dp), contentScale = ContentScale.Crop)
    }
}

/**
 * A date typed as yyyy-MM-dd or picked from the calendar icon. Without allowFuture the picker stops
 * at today.
 */
@Composable
internal fun HealthDateField(
    key: String,
    label: String,
    value: String,
    errors: Map<String, String>,
    enabled: Boolean,
    allowFuture: Boolean,
    onValueChange: (String) -> Unit,
) {
    // Whether the date picker is open.
    var choosing by remember { mutableStateOf(false) }
    // The field can still be typed into. The calendar icon only opens the picker.
    DraftField(
        key,
        label,
        value,
        errors,
        enabled,
        trailing = { IconButton({ choosing = true }, enabled = enabled) { DateFieldIcon(label) } },
        tag = "health",
        onValue = onValueChange,
    )
    // The picker also hides when the field becomes disabled, for example while saving, even if
    // choosing is still true.
    if (choosing && enabled) {
        // Today comes from healthZone, the same zone the dates use elsewhere.
        val today = LocalDate.now(healthZone)
        // With allowFuture the latest date is the end of 2100; without it, today. Picking calls
        // onValueChange and closing resets choosing.
        BrandDatePicker(label, value, today, { choosing = false }, maxDate = if (allowFuture) LocalDate.of(2100, 12, 31) else today, onSelect = onValueChange)
    }
}

/**
 * title replaces the default heading, as for a file entry. Attachments go to the model's
 * attachment calls; calendarSettings is shown under the next-due date.
 */
@Composable
fun HealthFormScreen(
    draft: HealthDraft,
    pets: List<Pet>,
    errors: Map<String, String>,
    saveError: String,
    saving: Boolean,
    canWrite: Boolean,
    onChange: (HealthDraft) -> Unit,
    onBack: () -> Unit,
    onSave: () -> Unit,
    title: String? = null,
    onAddAttachments: (List<String>) -> Unit,
    onSetAttachmentNote: (String, String) -> Unit,
    onSetOriginalAttachmentNote: (String, String) -> Unit,
    onRemoveAttachment: (String) -> Unit,
    onRemovePendingAttachment: (String) -> Unit,
    saveProgress: String = "",
    calendarSettings: @Composable () -> Unit = {},
) {
    // Used to clear focus before saving.
    val focus = LocalFocusManager.current
    // The attachment being noted, or null when the note dialog is closed. Shared with the
    // attachments section and the note save button.
    val noteTarget = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val noteDraft = remember { mutableStateOf("") }
    // Lets the user pick several images or videos at once. An empty result from a cancelled pick
    // adds nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isNotEmpty()) onAddAttachments(uris.map { it.toString() })
    }
    // Clears focus before onSave, from the header and the bottom button alike.
    val submit = {
        focus.clearFocus()
        onSave()
    }
    // The layout reports whether a floating save button shows. When it does, the header's save
    // action and the bottom button are left out so only one save control appears.
    FormSaveLayout(draft.id, saving, canWrite, submit) { floatingSave ->
        Column(Modifier.fillMaxSize().background(Brand.ground).safeDrawingPadding()) {
            // A given title wins. Otherwise a draft with no id is a new event, and one with an id
            // is an edit.
            PetPageHeader(
                title ?: if (draft.id == null) "记录健康事件" else "编辑健康记录",
                onBack,
                if (floatingSave) null else if (saving) "保存中…" else "保存",
                !saving,
                !saving && canWrite,
                submit,
            )
            // The save error and progress texts sit above the scrolling form, so they stay
            // visible.
            if (saveError.isNotBlank()) Text(saveError, Modifier.padding(horizontal = Space.page), color = Brand.danger, style = Type.body)
            if (saveProgress.isNotBlank()) Text(saveProgress, Modifier.padding(horizontal = Space.page), color = Brand.muted, style = Type.small)
            Column(Modifier.weight(1f).formSaveScroll().padding(Space.page), verticalArrangement = Arrangement.spacedBy(Space.page)) {
                // Readers can see the form, but every save control stays disabled.
                if (!canWrite) Text("当前为只读成员，无法保存健康记录。", color = Brand.danger, style = Type.body)
                InfoCard("记录内容") {
                    // The record's pet is fixed once saved; the update does not move it.
                    GlobalPetPicker(pets, draft.petId, !saving && draft.id == null, onSelect = { onChange(draft.copy(petId = it)) })
                    // Shows the pet error from the errors map, keyed "pet".
                    errors["pet"]?.let { Text(it, color = Brand.danger, style = Type.small) }
                    // Type chips wrap onto more lines when they do not fit.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.small)) {
                        healthTypes.forEach { (value, label) ->
                            FilterChip(draft.type == value, { onChange(draft.copy(type = value)) }, { Text(label) }, enabled = !saving)
                        }
                    }
                    // Each field copies the draft with one value changed and hands it to onChange.
                    // The screen keeps no draft state of its own.
                    DraftField("title", "标题 *", draft.title, errors, !saving, tag = "health", onValue = { onChange(draft.copy(title = it)) })
                    // false forbids future dates for the record date.
                    HealthDateField("recordDate", "记录日期", draft.recordDate, errors, !saving, false) { onChange(draft.copy(recordDate = it)) }
                    DraftField("hospital", "医院 / 机构", draft.hospital, errors, !saving, tag = "health", onValue = { onChange(draft.copy(hospital = it)) })
                    // Draws the fields that depend on the chosen type.
                    with(HealthTypeFields(draft, errors, saving, onChange)) { Content() }
                    DraftField("description", "描述", draft.description, errors, !saving, multiline = true, tag = "health", onValue = { onChange(draft.copy(description = it)) })
                }
                InfoCard("下次提醒") {
                    // Also draws calendarSettings under the next-due field.
                    with(HealthNextDueContent(draft, errors, saving, onChange, calendarSettings)) { Content() }
                }
                InfoCard("图片") {
                    // Gets the picker to add files and the note holders to open the note dialog.
                    HealthFormAttachmentsSection(draft, errors, saving, canWrite, picker, onRemoveAttachment, noteTarget, noteDraft, onRemovePendingAttachment)
                }
                // The bottom save button shows only when no floating save button does.
                if (!floatingSave) {
                    Button(submit, Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = !saving && canWrite, shape = RoundedCornerShape(Radius.control)) {
                        with(HealthSaveLabel(saving)) { Content() }
                    }
                }
            }
        }
    }
    // The same dialog edits notes on both saved and pending images. The save button gets both
    // callbacks and the target.
    if (noteTarget.value != null) {
        AlertDialog(
            onDismissRequest = { noteTarget.value = null },
            title = { Text("图片备注") },
            text = { OutlinedTextField(noteDraft.value, { noteDraft.value = it.take(255) }, Modifier.fillMaxWidth(), minLines = 2) },
            confirmButton = { HealthFormNoteSaveButton(onSetOriginalAttachmentNote, onSetAttachmentNote, noteTarget, noteDraft)() },
            dismissButton = { TextButton({ noteTarget.value = null }) { Text("取消") } },
        )
    }
}
