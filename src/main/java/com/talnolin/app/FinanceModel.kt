/*
 * Holds the Compose-observable state of the finance ledger: filters, the selected month, paged
 * records, monthly and yearly statistics, an opened record and an edit draft. Loads run in one
 * tracked coroutine job. Each load takes a new value of a shared request counter and writes
 * results or clears busy only while that value is still current, so any later open, filter change,
 * page load or yearly load makes an older load drop its results. Navigation goes through route
 * strings passed to navigate, and the origin fields decide where back returns. Saves, deletes and
 * category edits each ask for permission from the server first, report failures to their own
 * fields, and after success call changed() and reload.
 */
package com.talnolin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talnolin.app.data.ApiFailure
import com.talnolin.app.data.FinanceCategory
import com.talnolin.app.data.FinanceDraft
import com.talnolin.app.data.FinanceMonthly
import com.talnolin.app.data.FinanceRecord
import com.talnolin.app.data.FinanceYearly
import com.talnolin.app.data.Pet
import com.talnolin.app.data.TalnoLinApi
import com.talnolin.app.data.financeZone
import com.talnolin.app.ui.formSaveDestination
import java.time.LocalDate
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * permission is a suspend check run before every load and every record write; changed is called
 * only after a save or delete succeeds.
 */
internal class FinanceModel(
    internal val api: TalnoLinApi,
    private val scope: CoroutineScope,
    private val permission: suspend () -> Boolean,
    private val navigate: (String) -> Unit,
    private val changed: () -> Unit
) {
    private var job: Job? = null
    /**
     * Generation counter shared by all loads; cancelLoad, open, reload, loadMore and loadYearly
     * each increment it.
     */
    private var request = 0
    /**
     * Last page merged into records; refreshData resets it to 1 and loadMore asks for page + 1.
     */
    private var page = 1
    private var formOrigin = "finance"
    private var detailOrigin = "finance"
    private var rootOrigin = "home"

    var pets by mutableStateOf(emptyList<Pet>()); private set
    var categories by mutableStateOf(emptyList<FinanceCategory>()); private set
    var selectedPetId by mutableStateOf(""); private set
    var type by mutableStateOf(""); private set
    var categoryId by mutableStateOf(""); private set
    /**
     * The first seven characters of an ISO date are the year and month, the form YearMonth.parse
     * accepts in shiftMonth.
     */
    var month by mutableStateOf(LocalDate.now(financeZone).toString().take(7)); private set
    /**
     * null means nothing is loaded yet, which is distinct from an empty result list.
     */
    var records by mutableStateOf<List<FinanceRecord>?>(null); private set
    var total by mutableStateOf<Int?>(null); private set
    var hasMore by mutableStateOf(false); private set
    var statistics by mutableStateOf<FinanceMonthly?>(null); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf(""); private set
    var pageError by mutableStateOf(false); private set
    var canWrite by mutableStateOf(false); private set
    var permissionKnown by mutableStateOf(false); private set
    var detail by mutableStateOf<FinanceRecord?>(null); private set
    var draft by mutableStateOf(FinanceDraft()); private set
    /**
     * Snapshot taken in begin and after a successful save; dirty compares the draft against it.
     */
    private var initialDraft = draft
    var errors by mutableStateOf(emptyMap<String, String>()); private set
    var saveError by mutableStateOf(""); private set
    var saving by mutableStateOf(false); private set
    var message by mutableStateOf(""); private set
    val dirty get() = draft != initialDraft

    private suspend fun permissions() {
        // permissionKnown is set only after the call returns; if permission() throws, both flags
        // keep their old values.
        canWrite = permission(); permissionKnown = true
    }
    fun applyWritePermission(value: Boolean) { canWrite = value; permissionKnown = true }

    /**
     * Incrementing request makes any running load fail its request check, so it neither writes
     * results nor resets busy; busy is therefore cleared here.
     */
    fun cancelLoad() { request += 1; job?.cancel(); busy = false }

    fun open(add: Boolean = false, origin: String = "home") {
        cancelLoad()
        selectedPetId = ""
        navigate("finance"); error = ""; pageError = false; message = ""; rootOrigin = origin
        val current = ++request
        job = scope.launch {
            busy = true
            try {
                permissions()
                // Pets and categories load before the list and the form so that begin can pick a
                // default category; these writes are not guarded by the request check.
                pets = api.pets(); categories = api.financeCategories()
                refreshData(current)
                // The form opens only after every load succeeds; newRecord itself returns early
                // without write permission.
                if (add) newRecord()
            } catch (e: CancellationException) { throw e } catch (e: Exception) { error = readable(e, "账本暂时无法加载，请重试") } finally { if (request == current) busy = false }
        }
    }

    private suspend fun refreshData(current: Int) {
        // Statistics and the first page are fetched in parallel.
        val results = coroutineScope {
            // Inside coroutineScope, a failure in either fetch cancels the other and is rethrown
            // to the caller's catch.
            val stats = async { api.financeMonthly(month, selectedPetId) }
            val list = async { api.financeRecords(month, selectedPetId, type, categoryId, 1) }
            stats.await() to list.await()
        }
        // A superseded load drops both results, so the list and statistics never mix generations.
        if (request != current) return
        statistics = results.first; records = results.second.items; total = results.second.total; hasMore = results.second.hasMore; page = 1
    }

    private fun reload() {
        // On failure these values are restored to what they held when reload began; filter methods
        // clear them before calling reload.
        val oldStats = statistics; val oldRecords = records
        // The cancelled job's finally sees a newer request and skips busy, so the new job sets
        // busy itself.
        val current = ++request; job?.cancel(); job = scope.launch {
            busy = true; error = ""; pageError = false
            try { permissions(); refreshData(current)
            } catch (e: CancellationException) { throw e } catch (e: Exception) { statistics = oldStats; records = oldRecords; error = readable(e, "账本暂时无法刷新") } finally { if (request == current) busy = false }
        }
    }
    /**
     * Runs a full open with defaults, which also resets rootOrigin to "home".
     */
    fun retry() = open()
    fun clearFilters() { selectedPetId = ""; type = ""; categoryId = ""; records = null; total = null; statistics = null; reload() }
    fun selectPet(id: String) { if (selectedPetId != id) { selectedPetId = id; records = null; total = null; statistics = null; categoryId = ""; reload() } }
    fun filterType(value: String) { if (type != value) { type = value; categoryId = ""; records = null; total = null; reload() } }
    fun filterCategory(value: String) {
        // Choosing the active category again clears that filter and keeps the type filter.
        if (categoryId == value) { categoryId = ""; records = null; total = null; reload(); return }
        val category = categories.firstOrNull { it.id == value }
        // Choosing a category of the other type switches the type filter to match; an unknown id
        // leaves the type unchanged.
        if (category != null && type != category.type) type = category.type
        categoryId = value; records = null; total = null; reload()
    }
    /**
     * An unparsable month is ignored. plusMonths carries into the year, so December plus one
     * becomes January of the next year; results outside 1970..2100 are dropped.
     */
    fun shiftMonth(delta: Long) { val next = runCatching { YearMonth.parse(month).plusMonths(delta) }.getOrNull() ?: return; if (next.year in 1970..2100) { month = next.toString(); records = null; total = null; statistics = null; reload() } }

    fun loadMore() {
        // The busy check stops overlapping page loads, and hasMore comes from the last response.
        if (busy || !hasMore) return
        // The pagination generation cannot append pages from an old month, account book, or filter.
        val current = ++request; val next = page + 1; job?.cancel(); job = scope.launch {
            busy = true; error = ""; pageError = false
            try {
                val result = api.financeRecords(month, selectedPetId, type, categoryId, next)
                if (request == current) {
                    // distinctBy keeps the first copy of each id when records shift between pages,
                    // and page advances only after a successful current fetch.
                    records = (records.orEmpty() + result.items).distinctBy { it.id }; total = result.total; hasMore = result.hasMore; page = next
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) { pageError = true; error = readable(e, "账单加载失败") } finally { if (request == current) busy = false } }
    }

    fun show(record: FinanceRecord, origin: String = "finance") { detailOrigin = origin; detail = record; message = ""; navigate("financeDetail") }

    fun newRecord() {
        if (!canWrite) return
        formOrigin = "finance"
        // A blank type filter means all types, so new records default to EXPENSE.
        begin(FinanceDraft(type = type.ifBlank { "EXPENSE" }, petId = selectedPetId))
    }

    // Refreshes write permission, pets and categories, then opens a new expense form.
    @Throws(ApiFailure::class)
    suspend fun prepareCreation(origin: String) {
        cancelLoad(); permissions()
        if (!canWrite) throw ApiFailure(403, "当前为只读成员，无法记账")
        pets = api.pets(); categories = api.financeCategories()
        if (categories.none { it.type == "EXPENSE" }) throw IllegalStateException("暂未找到支出分类，请稍后重试。")
        formOrigin = origin
        // The selected pet is kept only if it is still in the freshly loaded pets; otherwise the
        // draft has no pet.
        begin(FinanceDraft(type = "EXPENSE", petId = selectedPetId.takeIf { id -> pets.any { it.id == id } }.orEmpty()))
    }

    fun edit() { if (canWrite) detail?.let { formOrigin = "financeDetail"; begin(FinanceDraft.fromRecord(it)) } }
    private fun begin(value: FinanceDraft) {
        // With no category set, the first category of the draft's type is used, or an empty id if
        // none exists.
        val category = value.categoryId.ifBlank { categories.firstOrNull { it.type == value.type }?.id.orEmpty() }
        draft = value.copy(categoryId = category); initialDraft = draft; errors = emptyMap(); saveError = ""; navigate("financeForm")
    }
    /**
     * Edits are ignored during a save, so the draft on screen stays the submitted one.
     */
    fun change(value: FinanceDraft) { if (!saving) { draft = value; errors = emptyMap(); saveError = "" } }
    fun back(route: String) {
        if (saving) return
        // Going back from the list cancels its load, so it cannot write state after leaving.
        if (route == "finance") cancelLoad()
        // For example, back("financeForm") returns to formOrigin, which is set by newRecord,
        // prepareCreation or edit.
        navigate(when (route) { "financeForm" -> formOrigin; "financeDetail" -> detailOrigin; else -> rootOrigin })
    }

    fun save() {
        if (saving) return
        errors = draft.validate(categories)
        if (errors.isNotEmpty()) { saveError = "请检查表单中标出的内容"; return }
        // The draft is captured here, and change() is blocked until saving ends.
        val submitted = draft; saving = true; saveError = ""
        scope.launch { try {
            permissions(); if (!canWrite) throw ApiFailure(403, "当前为只读成员，无法保存账单")
            // Setting initialDraft to the submitted draft makes dirty false.
            val saved = api.saveFinance(submitted); initialDraft = submitted; detail = saved; message = "账单已保存"
            // The saved record replaces its old copy in the list before reloading, so a failed
            // reload still lists it.
            navigate(formSaveDestination(submitted.id, formOrigin, "financeDetail")); records = records?.map { if (it.id == saved.id) saved else it }; changed(); reload()
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // A 403 from the server drops write permission locally, so the UI stops offering
            // writes.
            if (e is ApiFailure && e.status == 403) canWrite = false
            // The draft stays unchanged on failure, which is why the fallback text says the input
            // was kept.
            saveError = if (e is ApiFailure) e.message.orEmpty() else "连接中断。输入已保留，请返回列表确认账单是否已保存。"
        } finally { saving = false } }
    }

    fun remove() {
        if (saving) return
        // saving is shared with save, so a delete also blocks save, change and back.
        val current = detail ?: return; saving = true; error = ""
        scope.launch { try {
            permissions(); if (!canWrite) throw ApiFailure(403, "当前为只读成员，无法删除账单")
            // The record is removed from the list before reload, so it stays hidden even if that
            // reload fails.
            api.deleteFinance(current.id); detail = null; records = records?.filterNot { it.id == current.id }
            message = "账单已删除"; navigate("finance"); changed(); reload()
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            if (e is ApiFailure && e.status == 403) canWrite = false
            error = if (e is ApiFailure) e.message.orEmpty() else "删除结果暂未确认，请返回账单列表刷新后检查"
        } finally { saving = false } }
    }

    var yearly by mutableStateOf<FinanceYearly?>(null); private set
    var yearlyYear by mutableStateOf(LocalDate.now(financeZone).year); private set

    fun loadYearly() {
        // Uses the same counter and job as the list loads, so starting this load cancels any list
        // load in progress; that load skips resetting `busy`, so it is cleared here.
        val year = yearlyYear; val current = ++request; job?.cancel(); busy = false; job = scope.launch {
            // A superseded result is dropped, but a failure clears yearly without checking the
            // request.
            try { val result = api.financeYearly(year); if (request == current) yearly = result }
            catch (e: CancellationException) { throw e } catch (e: Exception) { yearly = null }
        }
    }
    /**
     * Years outside 1970..2100 are ignored, the same bounds shiftMonth uses.
     */
    fun shiftYear(delta: Int) { val next = yearlyYear + delta; if (next in 1970..2100) { yearlyYear = next; loadYearly() } }
    var categoryBusy by mutableStateOf(false); private set
    /**
     * One categoryBusy flag covers adding, renaming and deleting. Each trims the name where one is
     * given, refetches the whole category list after success, and reports failures through onError
     * from the coroutine.
     */
    fun addCategory(name: String, icon: String, type: String, onError: (String) -> Unit) {
        if (categoryBusy) return; val value = name.trim()
        if (value.isEmpty()) { onError("分类名称不能为空"); return }
        categoryBusy = true
        scope.launch { try { api.createFinanceCategory(value, icon, type); categories = api.financeCategories() }
            catch (e: CancellationException) { throw e } catch (e: Exception) { onError(if (e is ApiFailure) e.message.orEmpty() else "添加分类失败") } finally { categoryBusy = false } }
    }
    fun renameCategory(id: String, name: String, icon: String, onError: (String) -> Unit) {
        if (categoryBusy) return; val value = name.trim()
        if (value.isEmpty()) { onError("分类名称不能为空"); return }
        categoryBusy = true
        scope.launch { try { api.updateFinanceCategory(id, value, icon); categories = api.financeCategories() }
            catch (e: CancellationException) { throw e } catch (e: Exception) { onError(if (e is ApiFailure) e.message.orEmpty() else "修改分类失败") } finally { categoryBusy = false } }
    }
    /**
     * There is no name to check, so only the busy flag guards the call.
     */
    fun deleteCategory(id: String, onError: (String) -> Unit) {
        if (categoryBusy) return; categoryBusy = true
        scope.launch { try { api.deleteFinanceCategory(id); categories = api.financeCategories() }
            catch (e: CancellationException) { throw e } catch (e: Exception) { onError(if (e is ApiFailure) e.message.orEmpty() else "删除分类失败") } finally { categoryBusy = false } }
    }

    /**
     * An ApiFailure shows its own message, or an empty string if the message is null; any other
     * error shows the fallback.
     */
    private fun readable(error: Exception, fallback: String) = if (error is ApiFailure) error.message.orEmpty() else fallback
}
