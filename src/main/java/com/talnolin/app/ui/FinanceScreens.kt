/*
 * Draws the pet ledger: a paged monthly list of bills with filters, a yearly summary, a category
 * manager dialog, a bill detail view with delete confirmation, and the add/edit form. These
 * composables read ledger state from FinanceModel or from parameters and send every change back
 * through model methods or callbacks. They keep only UI toggles and dialog fields in remember.
 * FinanceScreen turns model.records into list rows and asks for the next page through a
 * snapshotFlow collected by FinanceScreenLoadMoreCollector. It also scrolls back to the first row
 * whenever the month or a filter changes. The form edits a FinanceDraft copy by copy through
 * onChange and shows field errors from the caller's errors map.
 */
package com.talnolin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.SouthWest
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnolin.app.FinanceModel
import com.talnolin.app.R
import com.talnolin.app.data.FinanceCategory
import com.talnolin.app.data.FinanceCategoryTotal
import com.talnolin.app.data.FinanceDraft
import com.talnolin.app.data.FinanceRecord
import com.talnolin.app.data.Pet
import com.talnolin.app.data.financeDate
import com.talnolin.app.data.financeZone
import com.talnolin.app.data.moneyText
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * These are type codes paired with their labels. The order sets the chip order in the filters, the
 * category dialog and the form, and toMap() over it gives the detail screen its type label.
 */
private val financeTypes = listOf("EXPENSE" to "支出", "INCOME" to "收入")

/**
 * The year-month text is parsed with YearMonth.parse, and the month number is printed without a
 * leading zero, so a month part of 03 shows as "3月". Text that fails to parse is returned
 * unchanged instead of throwing.
 */
private fun monthLabel(month: String): String =
    runCatching { YearMonth.parse(month).let { "${it.year}年${it.monthValue}月" } }.getOrDefault(month)

/**
 * This is the ledger home. A header holds filter and add actions, and a lazy list below shows, in
 * order, the pet picker, the period switcher, then either the yearly card or the filters,
 * overview, category shares, scope line, message, error and bill rows. The category dialog appears
 * above the screen when requested.
 */
@Composable
internal fun FinanceScreen(
    model: FinanceModel,
    selectedPetId: String,
    onPetChange: (String) -> Unit,
    onBack: () -> Unit,
    onAdd: () -> Unit,
) {
    // The list state is shared by the scroll-to-top effect and the load-more flow, so both act on
    // the same list.
    val listState = rememberLazyListState()
    // This state is kept here, not inside the overview item, so the expanded summary stays
    // expanded when that item scrolls out of view and is disposed.
    val summaryOpen = remember { mutableStateOf(false) }
    var filtersOpen by remember { mutableStateOf(false) }
    // True shows the yearly card in place of the monthly content. The period arrows then move by
    // year.
    var yearView by remember { mutableStateOf(false) }
    var managingCategories by remember { mutableStateOf(false) }
    // Counts the non-blank filter ids. For example, a chosen pet and type "EXPENSE" with no
    // category gives 2. Any count above 0 also adds the scope line to the list.
    val activeFilters = listOf(selectedPetId, model.type, model.categoryId).count { it.isNotBlank() }
    // A new month or filter starts a new list, which is read from its first row.
    LaunchedEffect(model.month, selectedPetId, model.type, model.categoryId) { scrollToTop(listState) }
    // The next page is asked for when the last row comes into view.
    LaunchedEffect(listState, model) {
        // This is true only when the last laid-out row is the list's final item. With no rows the
        // last index is null and the total minus one is -1, so an empty list gives false.
        // distinctUntilChanged passes each change once, so each arrival at the end triggers one
        // loadMore call.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index == listState.layoutInfo.totalItemsCount - 1 }
            .distinctUntilChanged()
            .collect(FinanceScreenLoadMoreCollector(model))
    }
    // The yearly figures are fetched when the view opens and again for another year.
    LaunchedEffect(yearView) { if (yearView) model.loadYearly() }
    Column(Modifier.fillMaxSize().background(Brand.ground).statusBarsPadding()) {
        // The empty content slot leaves the header without extra body. The trailing lambda holds
        // the header actions.
        PetPageHeader(title = "宠物账本", onBack = onBack, content = {}) {
            // The badge counts the active filters, including a pet chosen outside the filter
            // panel.
            BadgedBox(badge = { FinanceScreenBadgeContent(activeFilters) }) {
                PetPageHeaderAction(Icons.Outlined.FilterList, "筛选", { filtersOpen = !filtersOpen })
            }
            // Only writers see the add action, and it is disabled while the model is busy.
            if (model.canWrite) PetPageHeaderAction(Icons.Outlined.Add, "记一笔", onAdd, enabled = !model.busy)
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(horizontal = Space.page, vertical = Space.small),
            verticalArrangement = Arrangement.spacedBy(Space.small),
        ) {
            // The picker appears only when there are pets. Its "全部宠物" entry stands for no pet
            // filter and it is disabled while busy.
            if (model.pets.isNotEmpty()) item(key = "pets") { GlobalPetPicker(model.pets, selectedPetId, !model.busy, "全部宠物", onPetChange) }
            item(key = "period") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The same arrows move by one year in yearly view and by one month otherwise.
                    // Both are disabled while busy, so the period cannot change in the middle of a
                    // load.
                    IconButton({ if (yearView) model.shiftYear(-1) else model.shiftMonth(-1) }, enabled = !model.busy) { Icon(Icons.Outlined.ChevronLeft, if (yearView) "上一年" else "上个月") }
                    Text(if (yearView) "${model.yearlyYear}年" else monthLabel(model.month), style = Type.cardTitle)
                    IconButton({ if (yearView) model.shiftYear(1) else model.shiftMonth(1) }, enabled = !model.busy) { Icon(Icons.Outlined.ChevronRight, if (yearView) "下一年" else "下个月") }
                    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End) {
                        // This only flips the local view flag. The yearly fetch is started by the
                        // LaunchedEffect keyed on yearView.
                        TextButton({ yearView = !yearView }) { Text(if (yearView) "月度明细" else "年度统计") }
                    }
                }
            }
            // In yearly view the lambda returns early. The filters, overview, records and paging
            // rows are then not added, and the list holds only the pet picker, the period row and
            // the yearly card.
            if (yearView) {
                item(key = "yearly") { FinanceYearlyContent(model) }
                return@LazyColumn
            }
            // The filter panel is a list item, so it scrolls away with the content. Its manage
            // action only opens the dialog, which is drawn outside the list.
            if (filtersOpen) item(key = "filters") { FinanceFilters(model) { managingCategories = true } }
            item(key = "overview") { FinanceScreenOverviewItem(model, summaryOpen) }
            // With a type chosen, the month's categories of that type are listed with their shares.
            val stats = model.statistics
            if (stats != null && model.type.isNotBlank()) {
                // Rows are the statistics categories of the chosen type, sorted by amount from
                // largest to smallest. Tapping a row passes its id to model.filterCategory.
                items(stats.categories.filter { it.type == model.type }.sortedWith(AmountDescendingComparator()), key = { "category-${it.id}" }) { row ->
                    CategoryItemContent(stats, model.type, row, model::filterCategory)
                }
            }
            // The scope line names what the active filters match. It shows only when at least one
            // filter id is non-blank.
            if (activeFilters > 0) item(key = "scope") { FinanceScreenScopeItem(model) }
            if (model.message.isNotBlank()) item(key = "message") { FinanceScreenMessageItem(model) }
            if (model.error.isNotBlank()) item(key = "error") { FinanceScreenErrorItem(model) }
            val records = model.records
            // This covers three cases. No records while busy shows the loading text. An empty list
            // shows the month's empty state. Otherwise one row is shown per record, keyed by id.
            // When records is null and the model is not busy, no row is added here, so only the
            // error item, if any, is shown.
            when {
                records == null && model.busy -> item(key = "loading") { Text("正在读取账本…", color = Brand.muted, style = Type.body) }
                records != null && records.isEmpty() -> item(key = "empty") { EmptyState("${monthLabel(model.month)}还没有账单", "记下一笔开销，月度汇总会自动更新。", R.drawable.mascot_cat_sit) }
                records != null -> items(records, key = { it.id }) { record -> FinanceRecordRow(record) { model.show(record) } }
            }
            // With more pages, a manual load button is shown as well as the automatic load at the
            // end of the list. When paging is finished and at least one bill is loaded, an end
            // line is shown instead.
            if (model.hasMore) {
                item(key = "more") {
                    PetActionButton(model::loadMore, Modifier.fillMaxWidth(), !model.busy) { Text(if (model.busy) "正在加载…" else "加载更多") }
                }
            } else if (!records.isNullOrEmpty()) {
                // The count prefers the model's total and falls back to the loaded rows. With
                // total null and 12 rows loaded it reads "共 12 笔，已全部显示".
                item(key = "end") { Text("共 ${model.total ?: records.size} 笔，已全部显示", Modifier.padding(Space.small), color = Brand.muted, style = Type.small) }
            }
        }
    }
    // The dialog is placed after the Column, so it is composed on top of the whole screen. Closing
    // it only clears the local flag.
    if (managingCategories) FinanceCategoryDialog(model) { managingCategories = false }
}

/**
 * This panel holds the type chips, the category chips and the clear and manage actions. Every chip
 * calls the model directly and is disabled while the model is busy.
 */
@Composable
private fun FinanceFilters(model: FinanceModel, onManageCategories: () -> Unit) {
    Surface(shape = RoundedCornerShape(Radius.card), color = Brand.surface) {
        Column(Modifier.fillMaxWidth().padding(Space.page), verticalArrangement = Arrangement.spacedBy(Space.small)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.small)) {
                // "全部" is selected when no type is set, and choosing it sends the blank type to
                // filterType.
                FilterChip(model.type.isBlank(), { model.filterType("") }, { Text("全部") }, enabled = !model.busy)
                financeTypes.forEach { (type, label) ->
                    FilterChip(model.type == type, { model.filterType(type) }, { Text(label) }, enabled = !model.busy)
                }
            }
            // Category chips follow the current type: all categories when no type is set,
            // otherwise only those of that type.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.small)) {
                // Without a type, categories of both types are offered; choosing one sets its type.
                model.categories.filter { model.type.isBlank() || it.type == model.type }.forEach { category ->
                    FilterChip(model.categoryId == category.id, { model.filterCategory(category.id) }, { Text(category.name) }, enabled = !model.busy)
                }
            }
            Row {
                TextButton(model::clearFilters, enabled = !model.busy) { Text("清除筛选") }
                // Managing categories is offered only to writers. Clearing filters is offered to
                // everyone.
                if (model.canWrite) TextButton(onManageCategories) { Text("管理分类") }
            }
        }
    }
}

/**
 * This card shows the yearly income and expense totals, then one line per month that has bills.
 */
@Composable
private fun FinanceYearlyContent(model: FinanceModel) {
    val yearly = model.yearly
    Surface(shape = RoundedCornerShape(Radius.card), color = Brand.surface) {
        Column(Modifier.fillMaxWidth().padding(Space.page), verticalArrangement = Arrangement.spacedBy(Space.small)) {
            // A failed or running load leaves yearly null.
            if (yearly == null || yearly.year != model.yearlyYear) {
                Text("正在读取年度统计…", color = Brand.muted, style = Type.body)
                return@Column
            }
            Row(horizontalArrangement = Arrangement.spacedBy(Space.page)) {
                Column(Modifier.weight(1f)) { SummaryFact("全年收入", yearly.income) }
                Column(Modifier.weight(1f)) { SummaryFact("全年支出", yearly.expense) }
            }
            // Months with a zero count are skipped. When every month is skipped, the no-bills line
            // below shows instead.
            yearly.months.filter { it.count > 0 }.forEach { month ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("${monthLabel(month.month)} · ${month.count} 笔", style = Type.small)
                    Text("支出 ${moneyText(month.expense)}  收入 ${moneyText(month.income)}", color = Brand.muted, style = Type.small)
                }
            }
            if (yearly.months.none { it.count > 0 }) Text("这一年还没有账单", color = Brand.muted, style = Type.small)
        }
    }
}

// Adds, renames and deletes the family's own categories; system categories are shown but fixed.
@Composable
private fun FinanceCategoryDialog(model: FinanceModel, onDismiss: () -> Unit) {
    // The dialog opens on the filtered type, or on expense when no type is set. The field state
    // lives only as long as the dialog is shown.
    var type by remember { mutableStateOf(model.type.ifBlank { "EXPENSE" }) }
    var editing by remember { mutableStateOf<FinanceCategory?>(null) }
    var name by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("管理分类") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Space.small)) {
                Row(horizontalArrangement = Arrangement.spacedBy(Space.small)) {
                    financeTypes.forEach { (value, label) ->
                        FilterChip(type == value, { type = value; editing = null; name = "" }, { Text(label) })
                    }
                }
                model.categories.filter { it.type == type }.forEach { category ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(category.name, Modifier.weight(1f), style = Type.body)
                        // System categories show a label in place of the edit and delete actions,
                        // so only the family's own categories can be changed here.
                        if (category.isSystem) {
                            Text("系统", color = Brand.muted, style = Type.small)
                        } else {
                            // Edit fills the field with the current name and turns the confirm
                            // button into rename. Both actions are disabled while categoryBusy is
                            // true.
                            IconButton({ editing = category; name = category.name; error = "" }, enabled = !model.categoryBusy) { Icon(Icons.Outlined.Edit, "重命名${category.name}") }
                            // The error callback writes into the dialog's own error line instead
                            // of closing the dialog.
                            IconButton({ error = ""; model.deleteCategory(category.id) { error = it } }, enabled = !model.categoryBusy) { Icon(Icons.Outlined.Delete, "删除${category.name}") }
                        }
                    }
                }
                // Typing clears any previous error. The label tells whether the text names a new
                // category or renames the chosen one.
                OutlinedTextField(name, { name = it; error = "" }, Modifier.fillMaxWidth(), label = { Text(if (editing == null) "新分类名称" else "新名称") }, singleLine = true, shape = RoundedCornerShape(Radius.control))
                if (error.isNotBlank()) Text(error, color = Brand.danger, style = Type.small)
            }
        },
        confirmButton = {
            PetActionButton({
                error = ""
                // editing is read into a local before it is reset below, so the call still knows
                // which category to rename.
                val current = editing
                // Adding sends an empty icon. Renaming passes the category's existing icon, so
                // only the name changes.
                if (current == null) model.addCategory(name, "", type) { error = it } else model.renameCategory(current.id, name, current.icon) { error = it }
                // The form is reset as soon as the call is made, not when it finishes. A failure
                // is shown only through the error callback.
                editing = null
                name = ""
            }, enabled = !model.categoryBusy) { Text(if (editing == null) "添加" else "重命名") }
        },
        dismissButton = { PetActionButton(onDismiss) { Text("完成") } },
    )
}

/**
 * Each bill is shown as a tappable card with an icon, the category and details, and the signed
 * amount.
 */
@Composable
private fun FinanceRecordRow(record: FinanceRecord, onClick: () -> Unit) {
    Surface(Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(Radius.card), color = Brand.surface) {
        Row(Modifier.fillMaxWidth().padding(Space.medium), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.small)) {
            Surface(color = Brand.peach, shape = RoundedCornerShape(Radius.small)) { FinanceRecordRowIcon(record) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.tiny)) {
                // A category with a blank name is shown as "未分类".
                Text(record.category.name.ifBlank { "未分类" }, style = Type.cardTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The details line joins the non-blank parts among date, pet name and description
                // with " · ". Blank parts leave no stray separator.
                Text(listOf(financeDate(record.transactionDate), record.petName, record.description).filter { it.isNotBlank() }.joinToString(" · "), color = Brand.muted, style = Type.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Expense amounts are orange and every other type is green, matching the sign
            // signedMoney gives.
            Text(signedMoney(record), color = if (record.type == "EXPENSE") Brand.orange else Brand.green, style = Type.bodyStrong)
        }
    }
}

/**
 * Only "EXPENSE" gets a minus sign. Every other type, including unknown ones, is shown with a
 * plus.
 */
private fun signedMoney(record: FinanceRecord): String = (if (record.type == "EXPENSE") "-" else "+") + moneyText(record.amount)

@Composable
internal fun FinanceDetailScreen(
    detail: FinanceRecord?,
    canWrite: Boolean,
    saving: Boolean,
    message: String,
    error: String,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // The confirmation flag is keyed on the record id, so showing another record, or none, closes
    // any open delete dialog.
    var confirmDelete by remember(detail?.id) { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(Brand.ground).statusBarsPadding()) {
        // The edit action appears only for writers with a loaded record. Back and edit are both
        // disabled while saving.
        PetPageHeader("账单详情", onBack, if (canWrite && detail != null) "编辑记录" else null, !saving, !saving, onEdit)
        Column(Modifier.fillMaxWidth().padding(Space.page), verticalArrangement = Arrangement.spacedBy(Space.page)) {
            if (error.isNotBlank()) Text(error, color = Brand.danger, style = Type.body)
            if (message.isNotBlank()) Text(message, color = Brand.muted, style = Type.small)
            // A missing record shows a notice and stops, so neither the record card nor the delete
            // button is drawn.
            if (detail == null) {
                Text("账单不存在或已删除", color = Brand.muted, style = Type.body)
                return@Column
            }
            Surface(shape = RoundedCornerShape(Radius.card), color = Brand.surface) {
                Column(Modifier.fillMaxWidth().padding(Space.page), verticalArrangement = Arrangement.spacedBy(Space.small)) {
                    Text(signedMoney(detail), color = if (detail.type == "EXPENSE") Brand.orange else Brand.green, style = Type.money)
                    // Each field falls back to fixed text when blank: an unknown type shows its
                    // raw code, and no pet shows "全家".
                    listOf(
                        "类型" to (financeTypes.toMap()[detail.type] ?: detail.type),
                        "分类" to detail.category.name.ifBlank { "未分类" },
                        "日期" to financeDate(detail.transactionDate),
                        "宠物" to detail.petName.ifBlank { "全家" },
                        "备注" to detail.description.ifBlank { "—" },
                    ).forEach { (label, value) ->
                        Row(horizontalArrangement = Arrangement.spacedBy(Space.page)) {
                            Text(label, color = Brand.muted, style = Type.body)
                            Text(value, style = Type.body)
                        }
                    }
                }
            }
            // Delete only opens the confirmation dialog. The actual removal happens through
            // onDelete.
            if (canWrite) TextButton({ confirmDelete = true }, enabled = !saving) { Text("删除", color = Brand.danger) }
        }
    }
    // The dialog needs a non-null detail so its text can show the amount being deleted.
    if (confirmDelete && detail != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("删除账单") },
            text = { Text("确定删除这笔${signedMoney(detail)}的账单吗？") },
            confirmButton = {
                PetActionButton({
                    // The dialog is closed before onDelete runs, so it is already gone if the
                    // caller navigates away or refreshes.
                    confirmDelete = false
                    onDelete()
                }, enabled = !saving) { Text("删除") }
            },
            dismissButton = { PetActionButton({ confirmDelete = false }) { Text("取消") } },
        )
    }
}

/**
 * This form adds or edits a bill. Every edit calls onChange with a modified copy of the draft, and
 * the caller supplies the per-field errors and the save state.
 */
@Composable
internal fun FinanceFormScreen(
    draft: FinanceDraft,
    categories: List<FinanceCategory>,
    pets: List<Pet>,
    errors: Map<String, String>,
    saveError: String,
    saving: Boolean,
    canWrite: Boolean,
    onChange: (FinanceDraft) -> Unit,
    onBack: () -> Unit,
    onSave: () -> Unit,
) {
    val focus = LocalFocusManager.current
    var choosingDate by remember { mutableStateOf(false) }
    // Focus is cleared first, so the focused field loses focus and the keyboard closes before
    // onSave runs.
    val save = {
        focus.clearFocus()
        onSave()
    }
    // The layout reports whether it shows its own floating save. That flag decides whether the
    // header and the bottom button offer save.
    FormSaveLayout(draft.id, saving, canWrite, save) { floatingSave ->
        Column(Modifier.fillMaxSize().background(Brand.ground).safeDrawingPadding().imePadding()) {
            // Save shows in one place only: the header when the layout has no save bar.
            PetPageHeader(
                if (draft.id == null) "记一笔" else "编辑账单",
                onBack,
                if (floatingSave) null else if (saving) "保存中…" else "保存",
                !saving,
                !saving && canWrite,
                save,
            )
            // A save error appears above the scrolling fields, so it stays visible whatever the
            // scroll position.
            if (saveError.isNotBlank()) Text(saveError, Modifier.padding(horizontal = Space.page), color = Brand.danger, style = Type.body)
            Column(Modifier.weight(1f).formSaveScroll().padding(Space.page), verticalArrangement = Arrangement.spacedBy(Space.page)) {
                // Read-only members can still edit the fields, but every save control is disabled.
                if (!canWrite) Text("当前为只读成员，无法保存账单。", color = Brand.danger, style = Type.body)
                InfoCard("收支") {
                    Row(horizontalArrangement = Arrangement.spacedBy(Space.small)) {
                        financeTypes.forEach { (type, label) ->
                            // Another type takes that type's first category, as a new form does.
                            FilterChip(draft.type == type, {
                                // Tapping the chip of the current type changes nothing. Switching
                                // sets categoryId to the new type's first category, or to an empty
                                // id when that type has no categories.
                                if (draft.type != type) onChange(draft.copy(type = type, categoryId = categories.firstOrNull { it.type == type }?.id.orEmpty()))
                            }, { Text(label) }, enabled = !saving)
                        }
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.small)) {
                        // Only categories of the draft's type are offered, so the chosen category
                        // always matches the chosen type.
                        categories.filter { it.type == draft.type }.forEach { category ->
                            FilterChip(draft.categoryId == category.id, { onChange(draft.copy(categoryId = category.id)) }, { Text(category.name) }, enabled = !saving)
                        }
                    }
                    FieldError(errors["category"])
                    // The amount stays text in the draft and uses the decimal keyboard. Its error
                    // comes from errors["amount"] and shows as supporting text.
                    OutlinedTextField(draft.amount, { onChange(draft.copy(amount = it)) }, Modifier.heightIn(52.dp).fillMaxWidth(), label = { Text("金额（元）") }, enabled = !saving, isError = errors.containsKey("amount"), supportingText = errors["amount"]?.let { message -> @Composable { Text(message) } }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true, shape = RoundedCornerShape(Radius.control))
                }
                InfoCard("日期") {
                    // The date row opens the picker and cannot be tapped while saving. It shows
                    // the draft's date text unchanged.
                    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(!saving, onClickLabel = "选择日期") { choosingDate = true }, verticalAlignment = Alignment.CenterVertically) {
                        Text(draft.transactionDate, Modifier.weight(1f), style = Type.body)
                        DateFieldIcon("日期")
                    }
                    FieldError(errors["transactionDate"])
                }
                InfoCard("关联宠物") {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.small)) {
                        // "全家" stands for an empty petId, meaning the bill is not tied to any pet.
                        FilterChip(draft.petId.isBlank(), { onChange(draft.copy(petId = "")) }, { Text("全家") }, enabled = !saving)
                        pets.forEach { pet ->
                            FilterChip(draft.petId == pet.id, { onChange(draft.copy(petId = pet.id)) }, { Text(pet.name) }, enabled = !saving)
                        }
                    }
                }
                InfoCard("备注") {
                    OutlinedTextField(draft.description, { onChange(draft.copy(description = it)) }, Modifier.fillMaxWidth(), enabled = !saving, isError = errors.containsKey("description"), supportingText = errors["description"]?.let { message -> @Composable { Text(message) } }, minLines = 2, shape = RoundedCornerShape(Radius.control))
                }
                // The in-page button appears only when the layout gives no floating save. It uses
                // the same save lambda and enabled rule as the header.
                if (!floatingSave) {
                    Button(save, Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = !saving && canWrite, shape = RoundedCornerShape(Radius.control)) {
                        SaveButtonLabel(saving)
                    }
                }
            }
        }
    }
    // The picker is hidden while saving, even if it was open, so the date cannot change during a
    // save.
    if (choosingDate && !saving) {
        // A bill is for a day that has come: validate refuses a later date, so the picker ends today.
        val today = LocalDate.now(financeZone)
        // The latest selectable date is today in financeZone. A chosen date is written back
        // through onChange.
        BrandDatePicker("选择日期", draft.transactionDate, today, { choosingDate = false }, LocalDate.of(1970, 1, 1), today) {
            onChange(draft.copy(transactionDate = it))
        }
    }
}

@Composable
private fun FieldError(message: String?) {
    // A null message renders nothing. An empty string still renders an empty Text.
    if (message != null) Text(message, color = Brand.danger, style = Type.small)
}

@Composable
private fun LazyItemScope.FinanceScreenOverviewItem(
    model: FinanceModel,
    summaryOpen: MutableState<Boolean>
) {
    // petScoped reads the model's own selectedPetId. Tapping a category passes it to
    // model.filterCategory, just as the category share rows do.
    FinanceOverview(
        monthly = model.statistics,
        petScoped = model.selectedPetId.isNotBlank(),
        expanded = summaryOpen.value,
        onExpand = { summaryOpen.value = !summaryOpen.value },
        selectedCategory = model.categoryId,
        onCategory = model::filterCategory
    )
}

@Composable
private fun LazyItemScope.FinanceScreenErrorItem(model: FinanceModel) {
    // Earlier content counts as shown whenever records is non-null, even when the list is empty.
    // Retry is disabled while the model is busy.
    ErrorState(
        message = model.error,
        hasData = model.records != null,
        busy = model.busy,
        onRetry = model::retry,
        title = "暂时无法加载账本"
    )
}

/**
 * This collects the end-of-list flow for FinanceScreen's paging effect. It holds the model it was
 * created with, and the effect is restarted when the model instance changes.
 */
private class FinanceScreenLoadMoreCollector(
    private val model: FinanceModel
) : FlowCollector<Boolean> {
    /**
     * False emissions are ignored; every true emission calls loadMore again.
     */
    override suspend fun emit(value: Boolean) {
        when {
            value -> model.loadMore()
        }
    }
}

/**
 * Suspends until the animated scroll reaches the first item; needs a coroutine.
 */
private suspend fun scrollToTop(list: LazyListState) = list.animateScrollToItem(index = 0)

/**
 * The count is shown on the filter action in the header.
 */
@Composable
private fun BoxScope.FinanceScreenBadgeContent(
    activeFilters: Int
) {
    when {
        // A count of zero or below renders nothing, so no empty badge appears.
        activeFilters > 0 -> {
            Badge {
                Text(text = activeFilters.toString())
            }
        }
    }
}

/**
 * FinanceScreen adds this item only when the message is non-blank.
 */
@Composable
private fun LazyItemScope.FinanceScreenMessageItem(model: FinanceModel) {
    // Renders message as is, even when empty; no visibility check here.
    Text(model.message, color = Brand.muted, style = Type.small)
}

@Composable
private fun LazyItemScope.FinanceScreenScopeItem(model: FinanceModel) {
    // The pet is looked up by the model's selectedPetId, not by the screen's selectedPetId
    // parameter.
    val selectedPet = model.pets.firstOrNull { it.id == model.selectedPetId }
    // Types other than INCOME or EXPENSE contribute no label.
    val typeLabel = when (model.type) {
        "INCOME" -> "收入"
        "EXPENSE" -> "支出"
        else -> null
    }
    // An id matching no pet or category is dropped from the line; with nothing matched the text is
    // empty.
    val selectedCategory = model.categories.firstOrNull { it.id == model.categoryId }
    // Active filters (pet, type, category) joined into one line
    val scopeLabel = listOfNotNull(
        selectedPet?.name,
        typeLabel,
        selectedCategory?.name
    ).joinToString(" · ")

    Text(
        text = scopeLabel,
        color = Brand.muted,
        style = Type.small
    )
}

@Composable
private fun FinanceRecordRowIcon(
    record: FinanceRecord
) {
    // Only the exact string "EXPENSE" gets the receipt icon; any other type, including unknown
    // values, shows the income arrow.
    val vector = if (record.type == "EXPENSE") Icons.AutoMirrored.Outlined.ReceiptLong else Icons.Outlined.SouthWest
    // The icon's padding sets the size of the peach square it sits in.
    Icon(
        imageVector = vector,
        contentDescription = null,
        modifier = androidx.compose.ui.Modifier.padding(Space.medium),
        tint = when {
            // Same test as the icon, so icon and tint always match.
            record.type == "EXPENSE" -> Brand.orange
            else -> Brand.green
        }
    )
}

/**
 * Swapped arguments sort the largest amount first; equal amounts compare as 0.
 */
private class AmountDescendingComparator : Comparator<FinanceCategoryTotal> {
    override fun compare(a: FinanceCategoryTotal, b: FinanceCategoryTotal): Int = compareValues(b.amount, a.amount)
}
