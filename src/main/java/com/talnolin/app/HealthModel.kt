/*
 * Holds the Compose-observable state for a pet's health screens (record list, detail, edit form,
 * weight log, allergen text and file records) and updates it from coroutines launched on the
 * supplied scope against the API. Each kind of background read has its own Job and integer request
 * counter. A launched block captures the counter and the selected pet id when it starts, and
 * writes results only if both still match, so replies for a superseded pet, filter or page are
 * dropped. Writes ask the permission callback again before calling the API, clear canWrite on a
 * 403 ApiFailure, and report success through message and the changed callback. Screens are
 * switched by passing route strings to navigate, and cancelSessionWork sets a one-way flag that
 * makes later loads and saves return early or throw cancellation.
 */
package com.talnolin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talnolin.app.calendar.TalnoLinCalendar
import com.talnolin.app.calendar.healthCreationType
import com.talnolin.app.data.ApiFailure
import com.talnolin.app.data.HealthDraft
import com.talnolin.app.data.HealthRecord
import com.talnolin.app.data.Pet
import com.talnolin.app.data.TalnoLinApi
import com.talnolin.app.data.PetWeightRecord
import com.talnolin.app.data.healthAttachmentAcceptedUris
import com.talnolin.app.data.healthAttachmentIdsForSave
import com.talnolin.app.data.healthTypes
import com.talnolin.app.data.uploadPendingHealthAttachments
import com.talnolin.app.ui.formSaveDestination
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * permission is awaited on every permission check, so its answer can change between calls. changed
 * is invoked after each successful write. When calendar is null, the calendar steps in save and
 * remove are skipped entirely.
 */
class HealthModel(
    internal val api: TalnoLinApi,
    private val scope: CoroutineScope,
    private val permission: suspend () -> Boolean,
    private val navigate: (String) -> Unit,
    private val changed: () -> Unit,
    private val calendar: TalnoLinCalendar? = null,
) {
    /**
     * null means the pets have not been fetched yet, while an empty list means the fetch returned
     * no pets.
     */
    var pets by mutableStateOf<List<Pet>?>(null)
        private set
    var selectedPetId by mutableStateOf("")
        private set
    var type by mutableStateOf("")
        private set
    /**
     * null marks a list that was reset and is waiting for a reload. An empty list is set when
     * there is no pet to show.
     */
    var records by mutableStateOf<List<HealthRecord>?>(null)
        private set
    var total by mutableStateOf<Int?>(null)
        private set
    var hasMore by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf("")
        private set
    var canWrite by mutableStateOf(false)
        private set
    var permissionKnown by mutableStateOf(false)
        private set
    var detail by mutableStateOf<HealthRecord?>(null)
        private set
    var draft by mutableStateOf(HealthDraft())
        private set
    /**
     * Snapshot of the draft taken when the form opened or after a successful save. dirty compares
     * against it.
     */
    private var initial = draft
    var errors by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var saveError by mutableStateOf("")
        private set
    var saveProgress by mutableStateOf("")
        /**
         * Unlike the other state, this setter is internal, so other code in the module can also
         * write progress text.
         */
        internal set
    var saving by mutableStateOf(false)
        private set
    var message by mutableStateOf("")
        private set
    var attachmentNoteBusy by mutableStateOf(false)
        private set
    var attachmentNoteMessage by mutableStateOf("")
        private set
    private var job: Job? = null
    private var mutationJob: Job? = null
    private var weightJob: Job? = null
    private var allergensSaveJob: Job? = null
    private var supportJob: Job? = null
    private var allergensJob: Job? = null
    private var filesJob: Job? = null
    /**
     * request is bumped by cancelLoad and again by each open or load. A finished block clears busy
     * only if its captured value still equals request, so a cancelled older load cannot clear the
     * busy flag of a newer one.
     */
    private var request = 0
    private var supportRequest = 0
    private var allergensRequest = 0
    private var filesRequest = 0
    /**
     * Set by cancelSessionWork and not cleared anywhere in this class, so after it is set, loads
     * and saves return early and permissions() throws cancellation.
     */
    private var sessionCancelled = false
    /**
     * Routes that back() returns to from the form and the detail screen respectively.
     */
    private var formOrigin = "health"
    private var detailOrigin = "health"

    /**
     * The flag is checked both before and after awaiting the callback because the session can end
     * while it is suspended. ensureActive also throws if this coroutine was cancelled during the
     * wait.
     */
    private suspend fun permissions() {
        if (sessionCancelled) throw CancellationException("Health session ended")
        canWrite = permission()
        permissionKnown = true
        currentCoroutineContext().ensureActive()
        if (sessionCancelled) throw CancellationException("Health session ended")
    }

    /**
     * Sets the write flag directly without asking the permission callback, for callers that
     * already know the answer.
     */
    fun applyWritePermission(value: Boolean) {
        canWrite = value
        permissionKnown = true
    }
    /**
     * Last page merged into records. load(more = true) asks for page + 1.
     */
    private var page = 1
    var weightRecords by mutableStateOf<List<PetWeightRecord>>(emptyList())
        private set
    /**
     * Only "7", "30", "90" and "all" are accepted by selectWeightRange. Resets and session
     * cancellation put it back to "30".
     */
    var selectedWeightRange by mutableStateOf("30")
        private set
    var weightDraft by mutableStateOf("")
        private set
    var weightNote by mutableStateOf("")
        private set
    var weightBusy by mutableStateOf(false)
        private set
    var weightsBusy by mutableStateOf(false)
        private set
    var weightsError by mutableStateOf("")
        private set
    var weightError by mutableStateOf("")
        private set
    /**
     * Incremented on each successful weight create or edit, so observers see a change even when
     * the saved values match the old ones.
     */
    var weightSaveVersion by mutableStateOf(0)
        private set
    var allergens by mutableStateOf("")
        private set
    var allergensDraft by mutableStateOf("")
        private set
    var allergensBusy by mutableStateOf(false)
        private set
    var allergensSaving by mutableStateOf(false)
        private set
    var allergensError by mutableStateOf("")
        private set
    /**
     * Incremented on each applied allergen save, for the same reason as weightSaveVersion.
     */
    var allergensSaveVersion by mutableStateOf(0)
        private set
    var allergensLoaded by mutableStateOf(false)
        private set
    var fileRecords by mutableStateOf<List<HealthRecord>>(emptyList())
        private set
    var fileEntry by mutableStateOf(false)
        private set
    var filesBusy by mutableStateOf(false)
        private set
    var filesError by mutableStateOf("")
        private set

    /**
     * Each read counter is bumped before its job is cancelled, so any block still running fails
     * its counter match. The busy flags are cleared here because those blocks' finally clauses no
     * longer match and will not clear them. Write jobs are left running.
     */
    fun cancelLoad() {
        request++
        job?.cancel()
        busy = false
        supportRequest++
        supportJob?.cancel()
        allergensRequest++
        allergensJob?.cancel()
        filesRequest++
        filesJob?.cancel()
        weightsBusy = false
        allergensBusy = false
        filesBusy = false
    }

    /**
     * Beyond cancelLoad, this also cancels the weight, allergen and form or delete jobs and wipes
     * the cached per-pet data, so nothing from the ended session stays visible.
     */
    fun cancelSessionWork() {
        sessionCancelled = true
        cancelLoad()
        mutationJob?.cancel()
        weightJob?.cancel()
        allergensSaveJob?.cancel()
        allergensSaving = false
        weightRecords = emptyList()
        fileRecords = emptyList()
        allergens = ""
        allergensDraft = ""
        selectedWeightRange = "30"
        saving = false
        saveProgress = ""
    }

    /**
     * resetFilter drops the type filter and the list and adopts petId as the selection. Without
     * it, the filter and list survive unless the resolved pet differs from the current one.
     */
    fun open(petId: String? = null, add: Boolean = false, resetFilter: Boolean = false) {
        cancelLoad()
        navigate("health")
        error = ""
        message = ""
        if (resetFilter) {
            selectedPetId = petId.orEmpty()
            type = ""
            records = null
            total = null
            page = 1
            hasMore = false
        }
        // Taken after cancelLoad's own increment, so this launch is the newest read.
        val current = ++request
        job = scope.launch {
            busy = true
            try {
                permissions()
                val available = api.pets()
                // Resolution order: the requested petId if that pet exists, else the current
                // selection if it still exists, else the first pet, else "". For example, petId
                // "p9" missing and the selection "p2" present gives "p2".
                val target = petId?.takeIf { target -> available.any { it.id == target } }
                    ?: selectedPetId.takeIf { target -> available.any { it.id == target } }
                    ?: available.firstOrNull()?.id.orEmpty()
                // Switching to another pet throws away the old pet's list, filter and paging.
                if (selectedPetId != target) {
                    records = null
                    total = null
                    type = ""
                    page = 1
                    hasMore = false
                }
                pets = available
                selectedPetId = target
                // No pets at all: the list becomes empty with total 0 instead of staying null.
                if (target.isBlank()) {
                    records = emptyList()
                    total = 0
                    hasMore = false
                    return@launch
                }
                val result = api.healthRecords(target, type, 1)
                records = result.items
                total = result.total
                hasMore = result.hasMore
                page = 1
                // The weight data is cleared and refetched for this pet. newRecord runs last so
                // that canWrite and selectedPetId are already settled when it checks them.
                refreshHealthSupport(true)
                if (add) newRecord()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                error = if (exception is ApiFailure) exception.message.orEmpty() else "连接中断，请检查网络后重试"
            } finally {
                if (request == current) busy = false
            }
        }
    }

    fun selectWeightRange(range: String) {
        // Any other value is silently ignored.
        if (range in setOf("7", "30", "90", "all")) selectedWeightRange = range
    }

    /**
     * Only weights are fetched here. With clear, the allergen and weight form state is also reset,
     * but allergens are reloaded only by loadAllergens. It does nothing when no pet is selected.
     */
    fun refreshHealthSupport(clear: Boolean = false) {
        val target = selectedPetId.takeIf { it.isNotBlank() } ?: return
        supportJob?.cancel()
        val current = ++supportRequest
        if (clear) {
            weightRecords = emptyList()
            allergens = ""
            allergensDraft = ""
            allergensLoaded = false
            selectedWeightRange = "30"
            weightDraft = ""
            weightNote = ""
            weightError = ""
        }
        weightsBusy = true
        weightsError = ""
        supportJob = scope.launch {
            try {
                val loadedWeights = api.weights(target)
                currentCoroutineContext().ensureActive()
                // Results land only if the session is alive, no newer refresh started, and the
                // same pet is still selected.
                if (!sessionCancelled && current == supportRequest && target == selectedPetId) {
                    weightRecords = loadedWeights
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                if (current == supportRequest && target == selectedPetId) weightsError = "体重数据暂不可用"
            } finally {
                if (current == supportRequest) weightsBusy = false
            }
        }
    }

    /**
     * Refuses to run while an allergen save is pending, so a reload cannot overwrite the draft
     * being saved. allergensLoaded stays false until a load succeeds, which blocks changeAllergens
     * and saveAllergens.
     */
    fun loadAllergens() {
        if (sessionCancelled || allergensSaving) return
        val target = selectedPetId.takeIf { it.isNotBlank() } ?: return
        allergensJob?.cancel()
        val current = ++allergensRequest
        allergensLoaded = false
        allergensJob = scope.launch {
            allergensBusy = true
            allergensError = ""
            try {
                val loadedAllergens = api.petDetailAllergens(target)
                currentCoroutineContext().ensureActive()
                if (!sessionCancelled && current == allergensRequest && target == selectedPetId) {
                    allergens = loadedAllergens
                    allergensDraft = loadedAllergens
                    allergensLoaded = true
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                if (current == allergensRequest && target == selectedPetId) {
                    allergensError = "过敏史读取失败，请重试"
                }
            } finally {
                if (current == allergensRequest) allergensBusy = false
            }
        }
    }

    /**
     * Fetches every health record of the pet independent of the type filter and paging. The old
     * list is cleared before the request, so a failure leaves it empty.
     */
    fun loadFiles() {
        if (sessionCancelled) return
        val target = selectedPetId.takeIf { it.isNotBlank() } ?: return
        filesJob?.cancel()
        val current = ++filesRequest
        fileRecords = emptyList()
        filesBusy = true
        filesError = ""
        filesJob = scope.launch {
            try {
                val loadedFiles = api.allHealthRecords(target)
                currentCoroutineContext().ensureActive()
                if (!sessionCancelled && current == filesRequest && target == selectedPetId) {
                    fileRecords = loadedFiles
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                if (current == filesRequest) filesError = "健康文件读取失败，请重试"
            } finally {
                if (current == filesRequest) filesBusy = false
            }
        }
    }

    /**
     * Edits are dropped while saving, before allergens have loaded, or above 1000 characters, so
     * the draft never exceeds the limit through this path.
     */
    fun changeAllergens(value: String) {
        if (!allergensSaving && allergensLoaded && value.length <= 1000) {
            allergensDraft = value
            allergensError = ""
        }
    }

    /**
     * Requires loaded, idle, writable state. The draft is trimmed before sending, and any
     * in-flight allergen load is cancelled so it cannot replace the draft after the save.
     */
    fun saveAllergens() {
        if (sessionCancelled || allergensSaving || allergensBusy || !allergensLoaded || !canWrite) return
        val target = selectedPetId.takeIf { it.isNotBlank() } ?: return
        if (allergensDraft.length > 1000) {
            allergensError = "过敏史最多1000字"
            return
        }
        val value = allergensDraft.trim()
        allergensSaving = true
        allergensError = ""
        allergensJob?.cancel()
        allergensSaveJob = scope.launch {
            try {
                // The permission callback is asked again, since canWrite may be out of date by
                // now.
                if (!permission()) throw ApiFailure(403, "当前为只读成员，无法修改过敏史")
                val updated = api.updatePetAllergens(target, value)
                currentCoroutineContext().ensureActive()
                // The server's returned text, not the local draft, becomes both the saved value
                // and the draft. It is applied only if the same pet is still selected.
                if (!sessionCancelled && target == selectedPetId) {
                    allergens = updated.allergens
                    allergensDraft = updated.allergens
                    allergensSaveVersion++
                    message = "过敏史已保存"
                    changed()
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                allergensError = if (exception is ApiFailure) exception.message.orEmpty() else "过敏史保存失败，输入已保留"
            } finally {
                allergensSaving = false
            }
        }
    }

    fun changeWeight(value: String, note: String) {
        weightDraft = value
        weightNote = note
        weightError = ""
    }

    /**
     * Copies the record into the weight form. The Double is rendered with toString, so 5.2 becomes
     * "5.2", which passes the format check in saveWeightRecord.
     */
    fun editWeight(record: PetWeightRecord) {
        if (sessionCancelled || weightBusy || !canWrite || record.petId != selectedPetId) return
        weightDraft = record.weight.toString()
        weightNote = record.note
        weightError = ""
    }

    fun saveWeight() = saveWeightRecord(null)

    fun saveWeightEdit(record: PetWeightRecord) = saveWeightRecord(record)

    /**
     * editing == null creates a new weight; otherwise the given record is updated. Records
     * belonging to another pet are refused.
     */
    private fun saveWeightRecord(editing: PetWeightRecord?) {
        if (sessionCancelled || weightBusy || !canWrite) return
        if (editing != null && editing.petId != selectedPetId) return
        val value = weightDraft.toDoubleOrNull()
        // Both the parsed value and the raw text must pass. For example, "5.25" passes; "5.255",
        // "5." and ".5" fail the pattern; "0" and "120" fail the range.
        if (
            value == null ||
            !value.isFinite() ||
            value !in 0.01..99.99 ||
            !weightDraft.matches(Regex("\\d+(\\.\\d{1,2})?"))
        ) {
            weightError = "体重需在 0.01–99.99 kg 之间，最多两位小数"
            return
        }
        val target = selectedPetId.takeIf { it.isNotBlank() } ?: return
        if (weightNote.length > 100) {
            weightError = "备注最多100字"
            return
        }
        // The note is captured now, so edits typed while the request runs are not sent.
        val note = weightNote
        weightBusy = true
        weightError = ""
        // 编辑时作废正在进行的体重列表刷新
        if (editing != null) {
            supportRequest++
            supportJob?.cancel()
            weightsBusy = false
        }
        weightJob = scope.launch {
            try {
                if (!permission()) throw ApiFailure(403, "当前为只读成员，无法记录体重")
                if (editing == null) api.createWeight(target, value, note) else api.updateWeight(editing.id, value, note)
                currentCoroutineContext().ensureActive()
                // If the session ended or the pet changed, the result is discarded and the form
                // keeps its text.
                if (sessionCancelled || target != selectedPetId) return@launch
                if (editing != null) {
                    val current = api.weights(target)
                    currentCoroutineContext().ensureActive()
                    if (sessionCancelled || target != selectedPetId) return@launch
                    // After an edit the list is refetched and the edited record's recordedAt must
                    // equal the value before the edit. If it differs or the record is gone, check
                    // throws IllegalStateException, which is not an ApiFailure, so the generic
                    // failure text is shown and the draft and old list remain.
                    check(
                        current.firstOrNull { it.id == editing.id }?.recordedAt ==
                            editing.recordedAt
                    ) {
                        "体重记录时间发生变化，请刷新核对"
                    }
                    // Edits install the list already fetched for the check. Creates instead
                    // refresh through refreshHealthSupport without clearing.
                    weightRecords = current
                }
                weightDraft = ""
                weightNote = ""
                weightSaveVersion++
                message = if (editing == null) "体重已记录" else "体重已修改"
                changed()
                // 新增记录后重新读取体重列表
                if (editing == null) refreshHealthSupport()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                val failure = exception as? ApiFailure
                // A 403 means the member is read-only, so writes are disabled locally until
                // permission is read again.
                if (failure?.status == 403) canWrite = false
                weightError = if (failure != null) failure.message.orEmpty() else "体重保存失败，输入已保留"
            } finally {
                weightBusy = false
            }
        }
    }

    /**
     * Cancels any pending weight refresh before deleting, then reloads the list itself after the
     * delete.
     */
    fun deleteWeight(record: PetWeightRecord) {
        if (sessionCancelled || weightBusy || !canWrite || record.petId != selectedPetId) return
        val target = selectedPetId.takeIf { it.isNotBlank() } ?: return
        weightBusy = true
        weightError = ""
        // An older weight list refresh must not land on top of the list reloaded after the delete.
        supportRequest++
        supportJob?.cancel()
        weightsBusy = false
        weightJob = scope.launch {
            // Set once the delete call returns, so a later failure in the reload is reported as a
            // refresh problem rather than a failed delete.
            var deleted = false
            try {
                if (!permission()) {
                    throw ApiFailure(403, "当前为只读成员，无法删除体重记录")
                }
                api.deleteWeight(record.id)
                deleted = true
                currentCoroutineContext().ensureActive()
                if (sessionCancelled || target != selectedPetId) return@launch
                val refreshed = api.weights(target)
                currentCoroutineContext().ensureActive()
                if (!sessionCancelled && target == selectedPetId) {
                    weightRecords = refreshed
                    changed()
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                val failure = exception as? ApiFailure
                if (failure?.status == 403) canWrite = false
                weightError = when {
                    failure != null -> failure.message.orEmpty()
                    deleted -> "体重记录已删除，但列表刷新失败，请重试刷新"
                    else -> "体重记录删除失败，请检查网络后重试"
                }
            } finally {
                weightBusy = false
            }
        }
    }

    /**
     * Blocked while a weight or allergen write is running, so those writes still find their pet
     * selected when they finish. The list is reset and weights are refetched with clearing.
     */
    fun selectPet(id: String) {
        if (weightBusy || allergensSaving || id == selectedPetId) return
        selectedPetId = id
        records = null
        total = null
        hasMore = false
        message = ""
        load()
        refreshHealthSupport(true)
    }

    /**
     * Changing the type filter reloads page 1 and refetches weights without clearing, so the
     * allergen state is kept.
     */
    fun filter(value: String) {
        if (value == type || weightBusy || allergensSaving) return
        type = value
        records = null
        total = null
        hasMore = false
        message = ""
        load()
        refreshHealthSupport()
    }

    /**
     * With no pet selected, open() resolves one instead. A "more" request is ignored while a load
     * runs or when there are no more pages.
     */
    fun load(more: Boolean = false) {
        if (selectedPetId.isBlank()) return open()
        if (more && (busy || !hasMore)) return
        cancelLoad()
        val current = ++request
        val target = selectedPetId
        val activeType = type
        // For example, with page 2 and more = true the request is for page 3; otherwise it always
        // restarts at page 1.
        val targetPage = if (more) page + 1 else 1
        job = scope.launch {
            busy = true
            error = ""
            try {
                permissions()
                val result = api.healthRecords(target, activeType, targetPage)
                // Appended pages are de-duplicated by id, keeping the first copy, in case items
                // shifted between page requests.
                records = if (more) (records.orEmpty() + result.items).distinctBy { it.id } else result.items
                total = result.total
                hasMore = result.hasMore
                page = targetPage
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                error = if (exception is ApiFailure) exception.message.orEmpty() else "连接中断，请检查网络后重试"
            } finally {
                if (request == current) busy = false
            }
        }
    }

    /**
     * The origin is remembered so that back("healthDetail") returns to the screen that opened the
     * detail.
     */
    fun show(record: HealthRecord, origin: String = "health") {
        detailOrigin = origin
        detail = record
        message = ""
        navigate("healthDetail")
    }

    /**
     * The parameter shadows the filter property, so this.type is the list filter. A type not in
     * healthTypes falls back to healthCreationType("health", filter).
     */
    fun newRecord(type: String? = null) {
        if (!canWrite || selectedPetId.isBlank()) return
        formOrigin = "health"
        val petId = selectedPetId
        val resolvedType = type?.takeIf { it in healthTypes } ?: healthCreationType("health", this.type)
        begin(
            HealthDraft(
                petId = petId,
                type = resolvedType
            )
        )
    }

    /**
     * fileEntry is set after begin because begin resets it to false. It makes save require at
     * least one image.
     */
    fun newFileRecord() {
        if (!canWrite || selectedPetId.isBlank()) return
        formOrigin = "health"
        begin(
            HealthDraft(
                petId = selectedPetId,
                type = "GENERAL",
                title = "健康文件"
            )
        )
        fileEntry = true
    }

    /**
     * Suspends and throws instead of returning quietly: an ApiFailure for read-only members and an
     * IllegalStateException from check when no pet exists. The current selection is kept if that
     * pet is still in the fetched list.
     */
    @Throws(ApiFailure::class)
    suspend fun prepareCreation(origin: String) {
        cancelLoad()
        permissions()
        if (!canWrite) {
            throw ApiFailure(403, "当前为只读成员，无法添加记录")
        }
        val available = api.pets()
        pets = available
        selectedPetId = selectedPetId.takeIf { id -> id in pets.orEmpty().map { it.id } }
            ?: pets.orEmpty().firstOrNull()?.id.orEmpty()
        check(selectedPetId.isNotBlank()) { "请先添加一只宠物，再记录它的健康或日常事件。" }
        formOrigin = origin
        begin(
            HealthDraft(
                petId = selectedPetId,
                type = healthCreationType(origin, type)
            )
        )
    }

    /**
     * The form starts from the shown record and returns to the detail screen.
     */
    fun edit() {
        if (!canWrite) return
        val record = detail ?: return
        formOrigin = "healthDetail"
        begin(HealthDraft.fromRecord(record))
    }

    /**
     * initial is reset together with draft, so a freshly opened form is not dirty.
     */
    private fun begin(value: HealthDraft) {
        fileEntry = false
        draft = value
        initial = draft
        errors = emptyMap()
        saveError = ""
        navigate("healthForm")
    }

    /**
     * Ignored while saving, because the save coroutine writes upload progress back into draft.
     */
    fun change(value: HealthDraft) {
        if (saving) return
        draft = value
        errors = emptyMap()
        saveError = ""
    }

    /**
     * Writes the note to the server immediately, outside the form. The detail is rebuilt from the
     * passed record only if that record is still shown. This shares mutationJob with save and
     * remove, so it replaces that reference.
     */
    fun updateAttachmentNote(
        record: HealthRecord,
        attachmentId: String,
        note: String
    ) {
        if (sessionCancelled || attachmentNoteBusy || !canWrite) return
        attachmentNoteBusy = true
        attachmentNoteMessage = ""
        mutationJob = scope.launch {
            try {
                permissions()
                if (!canWrite) {
                    throw ApiFailure(403, "当前为只读成员，无法修改附件备注")
                }
                api.updateHealthAttachmentNote(attachmentId, note)
                if (detail?.id == record.id) {
                    detail = record.copy(attachments = record.attachments.map {
                        if (it.id == attachmentId) it.copy(note = note) else it
                    })
                    message = "附件备注已保存"
                }
                changed()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                attachmentNoteMessage = if (exception is ApiFailure) exception.message.orEmpty() else "附件备注保存失败"
            } finally {
                attachmentNoteBusy = false
            }
        }
    }

    fun addAttachments(uris: List<String>) {
        if (saving || !canWrite) return
        // The deduplicated list of what was asked for, used only to detect whether the helper
        // dropped any of it.
        val requested = (draft.pendingAttachmentUris + uris).distinct()
        // Saved images still kept. For example, 4 originals with 1 removed gives 3.
        val savedCount = draft.originalAttachments.size - draft.removedAttachmentIds.size
        val limited = healthAttachmentAcceptedUris(
            draft.pendingAttachmentUris,
            uris,
            savedCount
        )
        draft = draft.copy(pendingAttachmentUris = limited)
        saveError = ""
        // If the helper accepted fewer URIs than requested, the attachments error is set;
        // otherwise any earlier one is cleared.
        errors = if (limited.size < requested.size) {
            errors + ("attachments" to "最多添加6张图片，超出部分未添加")
        } else {
            errors - "attachments"
        }
    }

    /**
     * Notes are cut to 255 characters and keyed by the target string, which may be a pending URI
     * or an attachment id.
     */
    fun setAttachmentNote(target: String, note: String) {
        if (saving) return
        draft = draft.copy(
            attachmentNotes = draft.attachmentNotes + (
                target to note.take(255)
            )
        )
        saveError = ""
    }

    /**
     * The note is stored both on the original attachment copy and in the notes map under its id,
     * cut to 255 characters.
     */
    fun setOriginalAttachmentNote(attachmentId: String, note: String) {
        if (saving) return
        val shortened = note.take(255)
        draft = draft.copy(
            originalAttachments = draft.originalAttachments.map {
                if (it.id == attachmentId) it.copy(note = shortened) else it
            },
            attachmentNotes = draft.attachmentNotes +
                (attachmentId to shortened)
        )
        saveError = ""
    }

    /**
     * The attachments error is cleared, since removing an image can bring the count back within
     * limits.
     */
    fun removeAttachment(id: String) {
        if (saving) return
        draft = draft.copy(removedAttachmentIds = draft.removedAttachmentIds + id)
        errors = errors - "attachments"
    }

    /**
     * The URI's uploaded id is dropped as well, so an image uploaded during an earlier failed save
     * is not attached.
     */
    fun removePendingAttachment(uri: String) {
        if (saving) return
        draft = draft.copy(
            pendingAttachmentUris = draft.pendingAttachmentUris - uri,
            uploadedAttachmentIds = draft.uploadedAttachmentIds - uri
        )
        errors = errors - "attachments"
    }

    /**
     * The form returns to formOrigin ("health", "healthDetail", or the origin given to
     * prepareCreation) and the detail to detailOrigin; anything else goes home.
     */
    fun back(route: String) {
        if (saving) return
        if (route == "health") cancelLoad()
        navigate(
            when (route) {
                "healthForm" -> formOrigin
                "healthDetail" -> detailOrigin
                else -> "home"
            }
        )
    }

    /**
     * Compares the whole draft with the snapshot, so any field change, including attachment notes,
     * makes it dirty.
     */
    val dirty get() = draft != initial

    fun save() {
        if (sessionCancelled || saving) return
        // Validation errors from the draft come first. File entries additionally need kept
        // originals plus pending images above zero; for example, 2 originals with 2 removed and
        // none pending counts as 0.
        errors = draft.validate()
        if (
            fileEntry &&
            draft.originalAttachments.size - draft.removedAttachmentIds.size +
            draft.pendingAttachmentUris.size == 0
        ) {
            errors = errors + ("attachments" to "请选择至少一张健康文件图片")
        }
        if (errors.isNotEmpty()) {
            saveError = "请检查表单中标出的内容"
            return
        }
        // Snapshot of the draft being saved. Later form edits are blocked by the saving flag.
        val submitted = draft
        saving = true
        saveError = ""
        saveProgress = "正在确认权限…"
        mutationJob = scope.launch {
            // 两个标记决定失败时提示用户处于哪一阶段
            var uploadStarted = false
            var saveRequested = false
            try {
                permissions()
                if (!canWrite) {
                    throw ApiFailure(403, "当前为只读成员，无法保存记录")
                }
                // checkpoint stores each finished upload in both current and draft, so if the save
                // fails, a retry passes the already uploaded ids and the helper receives them
                // again.
                var current = submitted
                uploadStarted = true
                uploadPendingHealthAttachments(
                    uris = current.pendingAttachmentUris,
                    uploaded = current.uploadedAttachmentIds,
                    upload = { uri -> uploadAttachment(uri, current) },
                    checkpoint = { saved ->
                        current = current.copy(uploadedAttachmentIds = saved)
                        draft = current
                    }
                )
                // Cleared once uploads finish, so later failures are not reported as interrupted
                // uploads.
                uploadStarted = false
                // Uploaded ids are taken in pending URI order; mapNotNull skips any URI that has
                // no uploaded id.
                val attachmentIds = healthAttachmentIdsForSave(
                    isNew = current.id == null,
                    originalIds = current.originalAttachments.map { it.id },
                    removedIds = current.removedAttachmentIds,
                    uploadedIds = current.pendingAttachmentUris.mapNotNull {
                        current.uploadedAttachmentIds[it]
                    }
                )
                saveProgress = "图片已就绪，正在保存健康记录…"
                saveRequested = true
                // The calendar identity is read before the save and passed with the saved record
                // afterwards.
                val calendarIdentity = calendar?.identity()
                val saved = api.saveHealth(current, attachmentIds)
                calendar?.health(calendarIdentity, saved)
                // After success the saved draft becomes the baseline, and the destination depends
                // on whether current.id was null (new record) and on formOrigin.
                initial = current
                detail = saved
                message = "健康记录已保存"
                navigate(formSaveDestination(current.id, formOrigin, "healthDetail"))
                // The saved record is removed from the list and total cleared, then load() fetches
                // page 1 again to show the stored version.
                records = records?.filterNot { it.id == saved.id }
                total = null
                changed()
                load()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                val apiFailure = exception as? ApiFailure
                if (apiFailure?.status == 403) canWrite = false
                saveError = when {
                    apiFailure != null -> apiFailure.message.orEmpty()
                    // IllegalArgumentException messages are shown as they are, with a fallback
                    // about unusable images.
                    exception is IllegalArgumentException ->
                        exception.message ?: "图片无法处理，请重新选择"
                    // saveRequested is tested before uploadStarted, so a failure after the save
                    // request is reported as unconfirmed rather than as an upload problem.
                    saveRequested ->
                        "保存结果尚未确认，输入和已上传图片均已保留。请先查看健康记录列表确认，避免重复保存。"
                    uploadStarted ->
                        "图片上传中断，输入和已成功上传的图片已保留。恢复网络后点击保存继续。"
                    else -> "连接中断，输入已保留。恢复网络后可重试。"
                }
            } finally {
                saving = false
                saveProgress = ""
            }
        }
    }

    /**
     * Shares the saving flag with save, so a save and a delete cannot run at the same time.
     * Failures go to error, not saveError.
     */
    fun remove() {
        if (sessionCancelled || saving) return
        val record = detail ?: return
        saving = true
        error = ""
        mutationJob = scope.launch {
            try {
                permissions()
                if (!canWrite) {
                    throw ApiFailure(403, "当前为只读成员，无法删除记录")
                }
                // The identity is read before the delete because it is needed both to prepare and
                // to finish calendar cleanup.
                val identity = calendar?.identity()
                // 日历清理记录无法准备时不删除远端记录
                if (calendar != null &&
                    (identity == null || !calendar.prepareHealthDelete(identity, record))
                ) {
                    error = "无法保存日历清理记录，请刷新后重试删除。"
                    return@launch
                }
                api.deleteHealth(record.id)
                // The calendar's message is empty when there is no calendar or no identity. Blank
                // parts are dropped before joining, so only the first text remains in that case.
                val calendarMessage = identity?.let {
                    calendar?.healthDeleted(it, record)
                }.orEmpty()
                detail = null
                records = records?.filterNot { it.id == record.id }
                total = null
                message = listOf("健康记录已删除", calendarMessage)
                    .filter { it.isNotBlank() }
                    .joinToString("。")
                navigate("health")
                changed()
                // The list is reloaded after returning to the list screen, replacing the locally
                // filtered copy.
                load()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                val failure = exception as? ApiFailure
                if (failure?.status == 403) canWrite = false
                error = if (failure != null) failure.message.orEmpty() else "删除结果暂未确认，请返回列表刷新后检查"
            } finally {
                saving = false
            }
        }
    }
}
