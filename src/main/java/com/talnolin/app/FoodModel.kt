/*
 * Backs the food-record list and food form with Compose state, talking to TalnoLinApi through
 * coroutines on the given scope. Loads fetch the pet list and then pages of records, with the pet
 * and range filters turned into date bounds. The request counter and the single job slot make sure
 * only the newest load writes records or clears busy. The form edits a draft that is compared with
 * an initial snapshot. Save and delete check permission again, report through the changed callback
 * and reload the list.
 */
package com.talnolin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talnolin.app.data.ApiFailure
import com.talnolin.app.data.FoodDraft
import com.talnolin.app.data.FoodRecord
import com.talnolin.app.data.Pet
import com.talnolin.app.data.TalnoLinApi
import com.talnolin.app.data.foodZone
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The permission lambda decides canWrite before each load and write, and the navigate lambda
 * receives route names such as "food" and "foodForm".
 */
class FoodModel(
    private val api: TalnoLinApi,
    private val scope: CoroutineScope,
    private val permission: suspend () -> Boolean,
    private val navigate: (String) -> Unit,
    private val changed: () -> Unit
) {
    /**
     * Only loads are stored here, so cancelLoad stops list fetches but never a running save or
     * delete.
     */
    private var job: Job? = null
    // Bumped for every load so that results of superseded loads are ignored
    private var request = 0

    var pets by mutableStateOf<List<Pet>>(emptyList()); private set
    // Tells "not loaded yet" from "loaded but no pets": true once an api.pets() call has answered.
    var hasLoadedPets by mutableStateOf(false); private set
    /**
     * A null value means records were never loaded, which differs from an empty result.
     */
    var records by mutableStateOf<List<FoodRecord>?>(null); private set
    var total by mutableStateOf<Int?>(null); private set
    var hasMore by mutableStateOf(false); private set
    /**
     * This holds the page number the server returned, and loadMore requests the page after it.
     */
    var page by mutableStateOf(1); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf(""); private set
    var canWrite by mutableStateOf(false); private set
    var petFilter by mutableStateOf(""); private set
    var rangeFilter by mutableStateOf("7d"); private set

    var draft by mutableStateOf(FoodDraft()); private set
    /**
     * This snapshot is taken when a form opens and after a successful save, so dirty is false
     * right after either.
     */
    private var initial = draft
    val dirty get() = draft != initial
    /**
     * This is the route that back and save return to: "food" by default, "detail" from
     * prepareDetailRecord, or the caller's origin in prepareCreation.
     */
    private var formOrigin = "food"
    var errors by mutableStateOf<Map<String, String>>(emptyMap()); private set
    var saveError by mutableStateOf(""); private set
    var saving by mutableStateOf(false); private set
    var message by mutableStateOf(""); private set

    private suspend fun permissions() { canWrite = permission() }

    /**
     * The range is inclusive: "7d" starts six days before today and "30d" starts 29 days before.
     * "all" gives an empty start string, and unknown values fall back to the seven-day window.
     */
    private fun bounds(): Pair<String, String> {
        val today = LocalDate.now(foodZone)
        val start = when (rangeFilter) {
            "today" -> today
            "30d" -> today.minusDays(29)
            "all" -> null
            else -> today.minusDays(6)
        }
        return (start?.toString().orEmpty()) to today.toString()
    }

    /**
     * The call with a string argument goes to the constructor's navigate lambda, not to this
     * function.
     */
    fun navigate() {
        cancelLoad()
        navigate("food")
        error = ""
        message = ""
    }
    /**
     * A pet-list failure becomes an empty list and leaves hasLoadedPets false, so records still
     * load. Only a records failure sets error.
     */
    fun open() {
        cancelLoad()
        val current = ++request
        job = scope.launch {
            busy = true
            try {
                permissions()
                val petsResult = async { runCatching { api.pets() } }
                pets = petsResult.await().onSuccess { hasLoadedPets = true }.getOrDefault(emptyList())
                loadPage(current, 1, replace = true)
            } catch (caught: CancellationException) { throw caught } catch (caught: Exception) {
                error = readable(caught, "饮食记录暂时无法加载，请重试")
            } finally { if (request == current) busy = false }
        }
    }
    /**
     * The request check comes after the network call, so a response that arrives after a newer
     * load began is dropped. Appending adds the new page to what is shown, for example 20 old plus
     * 20 new gives 40.
     */
    private suspend fun loadPage(current: Int, targetPage: Int, replace: Boolean) {
        val (from, to) = bounds()
        val result = api.foodRecords(petFilter, from, to, targetPage)
        if (request != current) return
        records = if (replace) result.items else records.orEmpty() + result.items
        total = result.total; hasMore = result.hasMore; page = result.page
        error = ""
    }
    /**
     * This clears busy at once, because the cancelled job's finally block sees a newer request and
     * leaves busy alone.
     */
    fun cancelLoad() { request += 1; job?.cancel(); busy = false }
    fun retry() = open()
    /**
     * The list is kept before loading, so a failed page restores what was shown instead of losing
     * it.
     */
    fun loadMore() {
        if (busy || !hasMore) return
        val current = ++request
        val old = records
        job?.cancel()
        job = scope.launch {
            busy = true
            try {
                permissions()
                loadPage(current, page + 1, replace = false)
            } catch (caught: CancellationException) { throw caught } catch (caught: Exception) {
                records = old
                error = readable(caught, "后续记录加载失败，仍显示上次内容")
            } finally { if (request == current) busy = false }
        }
    }
    /**
     * Filter changes, saves and deletes all come through here. It restarts at page 1 but keeps the
     * old records if the refresh fails.
     */
    private fun reload() {
        val old = records
        val current = ++request
        job?.cancel()
        job = scope.launch {
            busy = true
            error = ""
            try {
                permissions()
                loadPage(current, 1, replace = true)
            } catch (caught: CancellationException) { throw caught } catch (caught: Exception) {
                records = old
                error = readable(caught, "刷新失败，仍显示上次内容")
            } finally { if (request == current) busy = false }
        }
    }
    /**
     * Both filters reload only on a real change, while presetPet waits for the next load.
     */
    fun filterPet(value: String) { if (petFilter != value) { petFilter = value; reload() } }
    fun filterRange(value: String) { if (rangeFilter != value) { rangeFilter = value; reload() } }
    fun presetPet(value: String) { petFilter = value }
    /**
     * A missing write permission throws ApiFailure 403, and a failing api.pets() call propagates
     * to the caller. The timestamp is cut to the minute in foodZone.
     */
    @Throws(ApiFailure::class)
    suspend fun prepareCreation(origin: String) {
        permissions()
        if (!canWrite) throw ApiFailure(403, "当前为只读成员，无法添加饮食记录")
        if (pets.isEmpty()) pets = api.pets().also { hasLoadedPets = true }
        formOrigin = origin
        val now = OffsetDateTime.now(foodZone).withSecond(0).withNano(0).toString()
        beginForm(FoodDraft(petId = petFilter, fedAt = now))
        navigate("foodForm")
    }
    /**
     * Unlike prepareCreation, this pins petFilter to the given pet and returns to "detail".
     */
    suspend fun prepareDetailRecord(petId: String) {
        permissions()
        if (!canWrite) throw ApiFailure(403, "当前为只读成员，无法添加饮食记录")
        if (pets.isEmpty()) pets = api.pets().also { hasLoadedPets = true }
        petFilter = petId; formOrigin = "detail"
        val now = OffsetDateTime.now(foodZone).withSecond(0).withNano(0).toString()
        beginForm(FoodDraft(petId = petId, fedAt = now))
        navigate("foodForm")
    }
    private fun beginForm(value: FoodDraft) { draft = value; initial = value; errors = emptyMap(); saveError = "" }
    fun finishCreation() { formOrigin = "food" }
    /**
     * This uses the cached canWrite without asking permission again and does nothing when writes
     * are not allowed.
     */
    fun newRecord() {
        if (!canWrite) return
        formOrigin = "food"
        val now = OffsetDateTime.now(foodZone).withSecond(0).withNano(0).toString()
        draft = FoodDraft(petId = petFilter, fedAt = now); initial = draft
        errors = emptyMap(); saveError = ""; navigate("foodForm")
    }
    fun edit(record: FoodRecord) {
        if (!canWrite) return
        formOrigin = "food"; draft = FoodDraft.fromRecord(record); initial = draft
        errors = emptyMap(); saveError = ""; navigate("foodForm")
    }
    /**
     * Edits are dropped while saving, so the submitted draft and the form stay in step.
     */
    fun change(value: FoodDraft) { if (!saving) { draft = value; errors = emptyMap(); saveError = "" } }
    fun back(route: String) {
        if (saving) return
        if (route == "food") cancelLoad()
        navigate(formOrigin)
    }
    /**
     * Validation runs locally first and any field error stops the request. A draft with a null id
     * is created, otherwise it is updated.
     */
    fun save() {
        if (saving) return
        errors = draft.validate()
        if (errors.isNotEmpty()) { saveError = "请检查表单中标出的内容"; return }
        val submitted = draft; saving = true; saveError = ""
        scope.launch {
            try {
                permissions()
                if (!canWrite) throw ApiFailure(403, "当前为只读成员，无法保存饮食记录")
                if (submitted.id == null) api.createFoodRecord(submitted) else api.updateFoodRecord(submitted)
                initial = submitted
                message = "饮食记录已保存"
                // The list reloads only when the form returns to "food", because other origins
                // refresh themselves through changed.
                navigate(formOrigin); changed(); if (formOrigin == "food") reload()
            } catch (caught: CancellationException) { throw caught } catch (caught: Exception) {
                // A 403 switches the form to read-only, and other ApiFailure messages are shown as
                // the server sent them.
                if (caught is ApiFailure && caught.status == 403) canWrite = false
                saveError = if (caught is ApiFailure) caught.message.orEmpty() else "连接中断，请稍后重试"
            } finally { saving = false }
        }
    }
    /**
     * This shares the saving flag with save so a delete and a save never overlap, and it reports
     * failures in the list error, not in saveError.
     */
    fun remove(record: FoodRecord) {
        if (saving || !canWrite) return
        saving = true
        scope.launch {
            try {
                permissions()
                if (!canWrite) throw ApiFailure(403, "当前为只读成员，无法删除饮食记录")
                api.deleteFoodRecord(record.id)
                message = "记录已删除"
                changed(); reload()
            } catch (caught: CancellationException) { throw caught } catch (caught: Exception) {
                error = readable(caught, "删除失败，请稍后重试")
            } finally { saving = false }
        }
    }
    /**
     * ApiFailure messages are shown as they are, while any other exception is replaced by the
     * fallback text.
     */
    private fun readable(error: Exception, fallback: String) =
        if (error is ApiFailure) error.message.orEmpty() else fallback
}
