/*
 * Shows a pet food log as a filterable, paged list and as an add/edit form, reading state from a
 * FoodModel and calling its actions. FoodScreen builds one LazyColumn: pet and range filters, a
 * summary worked out from the loaded records, status rows, then records grouped by day with newest
 * first, and finally a load-more or end row. A delete first sets the local confirmDelete state,
 * and model.remove runs only from the confirm button of the dialog. FoodFormScreen changes
 * model.draft by passing edited copies to model.change, opens its date picker and unit sheet
 * through local flags, and clears focus before model.save. Controls are disabled while model.busy
 * (list) or model.saving (form) is true.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnolin.app.FoodModel
import com.talnolin.app.R
import com.talnolin.app.data.FoodRecord
import com.talnolin.app.data.foodDate
import com.talnolin.app.data.foodTypes
import com.talnolin.app.data.foodUnits
import com.talnolin.app.data.foodZone
import java.time.LocalDate

/**
 * Turns the range keys used by RangesRow into labels. Any key not listed falls back to the
 * seven-day label, so an unknown key such as "90d" reads the same as "7d".
 */
fun foodRangeLabel(range: String): String = when (range) {
    "today" -> "今天"
    "7d" -> "近 7 天"
    "30d" -> "近 30 天"
    "all" -> "全部"
    else -> "近 7 天"
}

@Composable
fun FoodScreen(model: FoodModel, onBack: () -> Unit) {
    // The record waiting for delete confirmation; while it is non-null the AlertDialog below is
    // shown. remember keeps it across recompositions only.
    var confirmDelete by remember { mutableStateOf<FoodRecord?>(null) }
    val listState = rememberLazyListState()
    // model.records is null until the first load. orEmpty lets the counting and grouping run on an
    // empty list, while the checks below still read model.records to tell "not loaded" apart from
    // "loaded but empty".
    val records = model.records.orEmpty()
    // Today's date as ISO text in foodZone. It is matched to dateKey by plain string equality, so
    // the today count and the "今天" group work only when dateKey uses the same format.
    val today = LocalDate.now(foodZone).toString()
    val todayCount = records.count { it.dateKey == today }
    // Has one entry per key of foodTypes, zero counts included. A record whose foodType is not a
    // key is left out. For example, keys a and b with records a, a give a=2 and b=0.
    val typeCounts = foodTypes.keys.associateWith { type -> records.count { it.foodType == type } }
    Box(Modifier.fillMaxSize().background(Brand.ground).statusBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            // The header's refresh action calls model.retry and is disabled while a request is in
            // flight.
            PetPageHeader("饮食记录", onBack, "刷新", actionEnabled = !model.busy, onAction = model::retry)
            Column(Modifier.weight(1f).fillMaxWidth()) {
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(horizontal = Space.page, vertical = Space.small),
                    verticalArrangement = Arrangement.spacedBy(Space.small),
                ) {
                    item(key = "pets") { PetsRow(model) }
                    item(key = "ranges") { RangesRow(model) }
                    item(key = "summary") { SummaryRow(todayCount, model, typeCounts) }
                    // The outcome of the last save or delete, which leaves the form for this list.
                    if (model.message.isNotBlank()) item(key = "message") { Text(model.message, color = Brand.muted, style = Type.small) }
                    if (model.error.isNotBlank()) item(key = "error") { ErrorRow(model) }
                    // The loading row appears only before the first load has returned. Later
                    // reloads keep showing the current list.
                    if (model.records == null && model.busy) item(key = "loading") { LoadingRow() }
                    // Order matters here. No pets wins over an empty list, and the empty row needs
                    // a loaded, empty list with total null or 0. Otherwise the records are grouped
                    // by dateKey and sorted by descending string. ISO dates sort the same way as
                    // text, so the newest day comes first, and rows keep the model's order within
                    // a day. If records are null and nothing is loading, the grouping runs over
                    // nothing and adds no rows.
                    if (model.pets.isEmpty() && model.records != null) item(key = "no-pets") { NoPetsRow() }
                    else if (model.records != null && records.isEmpty() && (model.total ?: 0) == 0) item(key = "empty") { EmptyRow(model) }
                    else records.groupBy { it.dateKey }.toSortedMap(compareByDescending { it }).forEach { (key, rows) ->
                        item(key = "date-$key") { Text(foodGroupLabel(key, today), color = Brand.muted, style = Type.small) }
                        // Lazy list keys must be unique across the whole list, so record ids must
                        // not repeat across days or pages.
                        items(rows, key = { it.id }) { row ->
                            FoodRecordRow(row, model.canWrite, !model.busy, { model.edit(row) }) { confirmDelete = row }
                        }
                    }
                    // "Load more" replaces the end row while the model reports more pages. The end
                    // row is skipped when nothing has loaded.
                    if (model.hasMore) item(key = "more") { MoreRow(model) }
                    else if (records.isNotEmpty()) item(key = "end") { EndRow(model, records) }
                }
            }
        }
        model.canWrite
        confirmDelete?.let { record ->
            AlertDialog(
                onDismissRequest = { confirmDelete = null },
                confirmButton = {
                    PetActionButton({
                        // The state is cleared before removal, so the dialog closes at once
                        // whatever remove then does.
                        confirmDelete = null
                        model.remove(record)
                    }) { Text("删除") }
                },
                dismissButton = {
                    PetActionButton({ confirmDelete = null }) { Text("取消") }
                },
                title = { Text("删除记录") },
                text = { Text("确定删除「${record.name.ifBlank { record.foodTypeText }}」这条记录吗？") },
            )
        }
    }
}

@Composable
private fun FoodRecordRow(record: FoodRecord, canWrite: Boolean, enabled: Boolean, onClick: () -> Unit, onDelete: () -> Unit) {
    // A tap opens the record for editing only for members who can write, and only while no request
    // is running.
    Surface(Modifier.fillMaxWidth().clickable(enabled && canWrite, onClick = onClick), shape = RoundedCornerShape(Radius.card), color = Brand.surface) {
        Row(Modifier.fillMaxWidth().padding(Space.page), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.small)) {
            Surface(color = Brand.peach, shape = RoundedCornerShape(Radius.small)) {
                Text("🍽", modifier = Modifier.padding(Space.small), style = Type.small)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.tiny)) {
                // Blank parts are dropped before joining. For example, an empty petName, type text
                // "A" and name "B" give "A · B", with no stray separator.
                val title = listOf(record.petName, record.foodTypeText, record.name).filter { it.isNotBlank() }.joinToString(" · ")
                Text(title, style = Type.cardTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val recorder = record.creatorName.ifBlank { "记录人未知" }
                Text("${record.portionText} · $recorder · ${record.timeText}", color = Brand.muted, style = Type.small, maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (record.note.isNotBlank()) Text(record.note, color = Brand.muted, style = Type.small, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // Read-only members get no delete button. The button only asks for confirmation
            // through onDelete.
            if (canWrite) IconButton(onDelete, enabled = enabled) { Text("✕", color = Brand.muted) }
        }
    }
}

@Composable
private fun PetsRow(model: FoodModel) {
    // The picker is hidden when there are no pets. "全部宠物" labels the unfiltered choice, and any
    // selection goes to model.filterPet.
    if (model.pets.isNotEmpty()) GlobalPetPicker(model.pets, model.petFilter, !model.busy, "全部宠物", model::filterPet)
}

@Composable
private fun RangesRow(model: FoodModel) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Space.small)) {
        // These keys must match the cases in foodRangeLabel, or a chip shows the seven-day
        // fallback label.
        listOf("today", "7d", "30d", "all").forEach { range ->
            FilterChip(model.rangeFilter == range, { model.filterRange(range) }, { Text(foodRangeLabel(range)) }, enabled = !model.busy)
        }
    }
}

// Counts cover the loaded records only, so they grow as more pages load.
@Composable
private fun SummaryRow(todayCount: Int, model: FoodModel, typeCounts: Map<String, Int>) {
    Surface(shape = RoundedCornerShape(Radius.card), color = Brand.surface) {
        Column(Modifier.fillMaxWidth().padding(Space.page), verticalArrangement = Arrangement.spacedBy(Space.small)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("今天喂食", color = Brand.muted, style = Type.small)
                    Text(todayCount.toString(), color = Brand.orange, style = Type.number)
                }
                // Only writers see the quick-add button, which calls model.newRecord.
                if (model.canWrite) PetActionButton(model::newRecord, enabled = !model.busy) { Text("记一笔") }
            }
            // Only types with a positive count are listed, each as its foodTypes label plus count.
            // For example, a=2 and b=0 give just a's label followed by 2. When nothing is counted
            // the text falls back to the range label plus "暂无记录".
            Text(
                typeCounts.filterValues { it > 0 }.map { (type, count) -> "${foodTypes[type]} $count" }.joinToString(" · ").ifBlank { "${foodRangeLabel(model.rangeFilter)}暂无记录" },
                color = Brand.muted,
                style = Type.small,
            )
        }
    }
}

@Composable
private fun ErrorRow(model: FoodModel) {
    ErrorState(model.error, model.records != null, model.busy, model::retry, "饮食记录暂时无法加载")
}

@Composable
private fun LoadingRow() {
    Text("正在读取饮食记录…", color = Brand.muted, style = Type.body)
}

@Composable
private fun NoPetsRow() {
    EmptyState("还没有宠物档案", "添加宠物后即可记录喂食。", R.drawable.mascot_cat_wave)
}

@Composable
private fun EmptyRow(model: FoodModel) {
    EmptyState("${foodRangeLabel(model.rangeFilter)}没有饮食记录", "喂食后记一笔，方便家人了解。", R.drawable.mascot_dog_lying)
}

@Composable
private fun LazyItemScope.MoreRow(model: FoodModel) {
    PetActionButton(
        onClick = model::loadMore,
        enabled = !model.busy,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The button is disabled while busy, so loadMore cannot be started twice for the same
        // page.
        Text(if (model.busy) "正在加载…" else "加载更多")
    }
}

@Composable
private fun EndRow(model: FoodModel, records: List<FoodRecord>) {
    // The model's total is shown when known. Otherwise the count of loaded records is used.
    Text("共 ${model.total ?: records.size} 条，已全部显示", Modifier.fillMaxWidth().padding(Space.small), color = Brand.muted, style = Type.small)
}

/**
 * Labels a day group "今天" or "昨天" by comparing ISO text. Any other parseable key becomes month and
 * day, so a key for month 3, day 5 reads "3月5日", and an unparseable key is shown unchanged.
 */
private fun foodGroupLabel(date: String, today: String): String {
    if (date == today) return "今天"
    // today always comes from LocalDate.toString, so this parse cannot fail. Only date is guarded
    // below.
    if (date == LocalDate.parse(today).minusDays(1).toString()) return "昨天"
    return runCatching {
        val parsed = LocalDate.parse(date)
        "${parsed.monthValue}月${parsed.dayOfMonth}日"
    }.getOrDefault(date)
}

@Composable
fun FoodFormScreen(model: FoodModel, onBack: () -> Unit) {
    // Focus is cleared before each save so the keyboard closes and no field keeps editing while
    // the save runs.
    val focus = LocalFocusManager.current
    val draft = model.draft
    var choosingDate by remember { mutableStateOf(false) }
    var choosingUnit by remember { mutableStateOf(false) }
    // FormSaveLayout gets the save action and hands back floatingSave. When it is true, the header
    // shows no save text and the in-form button below is omitted.
    FormSaveLayout(draft.id, model.saving, model.canWrite, {
        focus.clearFocus()
        model.save()
    }) { floatingSave ->
        Column(Modifier.fillMaxSize().background(Brand.ground).safeDrawingPadding().imePadding()) {
            // A draft with no id is a new record. Otherwise the existing record is being edited.
            PetPageHeader(
                if (draft.id == null) "新增饮食记录" else "编辑饮食记录",
                onBack,
                if (floatingSave) null else if (model.saving) "保存中…" else "保存",
                !model.saving,
                !model.saving && model.canWrite,
                {
                    focus.clearFocus()
                    model.save()
                },
            )
            if (model.saveError.isNotBlank()) Text(model.saveError, Modifier.padding(horizontal = Space.page), color = Brand.danger, style = Type.body)
            Column(Modifier.weight(1f).formSaveScroll().padding(Space.page), verticalArrangement = Arrangement.spacedBy(Space.page)) {
                if (!model.canWrite) Text("当前为只读成员，无法保存饮食记录。", color = Brand.danger, style = Type.body)
                InfoCard("吃什么") {
                    // This field is read-only and disabled, so it never takes focus and only acts
                    // as a tap target that opens the unit sheet. Units that are empty or not in
                    // foodUnits show "不填写".
                    OutlinedTextField(
                        foodUnits[draft.unit] ?: "不填写",
                        {},
                        Modifier.heightIn(52.dp).fillMaxWidth().clickable(!model.saving) { choosingUnit = true },
                        label = { Text("份量单位") },
                        readOnly = true,
                        enabled = false,
                    )
                    // Each edit sends a changed copy of the draft to model.change. Errors keyed
                    // "name", "amount", "fedAt" and "note" mark their matching fields and show the
                    // message below them.
                    OutlinedTextField(draft.name, { model.change(draft.copy(name = it)) }, Modifier.heightIn(52.dp).fillMaxWidth(), label = { Text("品牌 / 备注名") }, placeholder = { Text("例如：鸡肉冻干、三文鱼饼干") }, enabled = !model.saving, isError = model.errors.containsKey("name"), supportingText = model.errors["name"]?.let { message -> @Composable { Text(message) } }, singleLine = true, shape = RoundedCornerShape(Radius.control))
                    OutlinedTextField(draft.amount, { model.change(draft.copy(amount = it)) }, Modifier.heightIn(52.dp).fillMaxWidth(), label = { Text("分量") }, placeholder = { Text("例如：20 / 9.5 / 半份（可不填）") }, enabled = !model.saving, isError = model.errors.containsKey("amount"), supportingText = model.errors["amount"]?.let { message -> @Composable { Text(message) } }, singleLine = true, shape = RoundedCornerShape(Radius.control))
                    Text("份量可留空或以文字记录，例如“半份”；单位部分显示为可选项。", color = Brand.muted, style = Type.small)
                }
                InfoCard("什么时候") {
                    // Shows the first ten characters of fedAt, the date part of an ISO date-time.
                    // Tapping it opens the date picker.
                    OutlinedTextField(draft.fedAt.take(10), {}, Modifier.heightIn(52.dp).fillMaxWidth().clickable(!model.saving) { choosingDate = true }, label = { Text("进食日期") }, isError = model.errors.containsKey("fedAt"), supportingText = model.errors["fedAt"]?.let { message -> @Composable { Text(message) } }, readOnly = true, enabled = false, shape = RoundedCornerShape(Radius.control))
                }
                InfoCard("关联宠物") {
                    // Pets still loading, no pets, and the chip list are shown as separate states.
                    // With no pets the form says saving is not possible.
                    when {
                        !model.hasLoadedPets -> Text("正在读取宠物…", color = Brand.muted, style = Type.small)
                        model.pets.isEmpty() -> Text("没有可用宠物，暂时无法保存", color = Brand.danger, style = Type.small)
                        else -> Row(Modifier.horizontalScroll(rememberScrollState()).padding(Space.page), horizontalArrangement = Arrangement.spacedBy(Space.small)) {
                            // The chips act as a single choice: selecting one replaces
                            // draft.petId.
                            model.pets.forEach { pet ->
                                FilterChip(draft.petId == pet.id, { model.change(draft.copy(petId = pet.id)) }, { Text(pet.name) }, enabled = !model.saving && model.canWrite)
                            }
                        }
                    }
                }
                InfoCard("备注") {
                    OutlinedTextField(draft.note, { model.change(draft.copy(note = it)) }, Modifier.fillMaxWidth(), enabled = !model.saving, isError = model.errors.containsKey("note"), supportingText = model.errors["note"]?.let { message -> @Composable { Text(message) } }, minLines = 3, placeholder = { Text("口味、偏好、过敏等信息") }, shape = RoundedCornerShape(Radius.control))
                }
                // The bottom button shows only when the layout is not giving a floating save.
                if (!floatingSave) {
                    Button(
                        {
                            focus.clearFocus()
                            model.save()
                        },
                        Modifier.fillMaxWidth().heightIn(min = 52.dp),
                        enabled = !model.saving && model.canWrite,
                        shape = RoundedCornerShape(Radius.control),
                    ) { Text(if (model.saving) "保存中…" else "保存") }
                }
            }
        }
    }
    // The picker starts from the date in draft.fedAt and allows up to a year after today. The
    // chosen date is merged into the draft through withDate.
    if (choosingDate && !model.saving) {
        BrandDatePicker("选择进食日期", foodDate(draft.fedAt), LocalDate.now(foodZone), { choosingDate = false }, maxDate = LocalDate.now(foodZone).plusDays(365), onSelect = {
            model.change(draft.withDate(it))
        })
    }
    // The options put an empty-value "不填写" first, then foodUnits in map order. Picking one stores
    // its value as draft.unit, and dismissing resets the flag.
    if (choosingUnit && !model.saving) {
        SelectionSheet(
            "选择份量单位",
            listOf(SelectionOption("", "不填写")) + foodUnits.map { (value, label) -> SelectionOption(value, label) },
            draft.unit,
            { choosingUnit = false },
            { model.change(draft.copy(unit = it)) },
        )
    }
}
