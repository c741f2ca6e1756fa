/*
 * Holds the Compose-observable state behind the care-task list and the care-task form, and runs
 * most server calls in coroutines launched on the supplied scope. The list is loaded through open,
 * reload and loadTasks. These share a request counter, so only the newest load writes tasks and
 * clears busy. The form is seeded through begin by newTask, beginCreation or edit, updated through
 * change, and committed by save. Save either stores a one-off task or turns the draft into a
 * repeating reminder, and it replaces an original task only after a confirmation step and a chain
 * of server and calendar checks. Completion, cancellation and deletion refresh the list
 * afterwards. Outcomes are reported through message, error or saveError, while navigate and
 * changed let the host react.
 */
package com.talnolin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talnolin.app.calendar.TalnoLinCalendar
import com.talnolin.app.data.ApiFailure
import com.talnolin.app.data.CareDraft
import com.talnolin.app.data.CareMember
import com.talnolin.app.data.CareTask
import com.talnolin.app.data.Pet
import com.talnolin.app.data.TalnoLinApi
import com.talnolin.app.data.ReminderDraft
import com.talnolin.app.data.careEditDueFields
import com.talnolin.app.data.cleanCareText
import com.talnolin.app.data.reminderZone
import com.talnolin.app.data.shouldReplaceCareTaskWithReminder
import java.time.DateTimeException
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * Uses permission to refresh canWrite before actions, navigate with route names such as careForm
 * or the stored form origin, and changed after each successful mutation; when calendar is null
 * every calendar step is skipped.
 */
class CareModel(
    internal val api: TalnoLinApi,
    private val scope: CoroutineScope,
    private val permission: suspend () -> Boolean,
    private val navigate: (String) -> Unit,
    private val changed: () -> Unit,
    private val calendar: TalnoLinCalendar? = null,
) {
    var pets by mutableStateOf<List<Pet>>(emptyList()); private set
    var members by mutableStateOf<List<CareMember>>(emptyList())
    /**
     * Null means no task list is available, either not yet loaded or cleared by a failed open, as
     * distinct from an empty list returned by the server.
     */
    var tasks by mutableStateOf<List<CareTask>?>(null); private set
    /**
     * Copied from the same careTasks response as tasks, so both always describe the same page-1
     * result.
     */
    var total by mutableStateOf(0); private set
    var busy by mutableStateOf(false); private set
    /**
     * List-level failure text shown with the task list, kept separate from saveError, which
     * belongs to the form.
     */
    var error by mutableStateOf(""); private set
    /**
     * Overwritten by the permission callback at the start of most actions, and forced to false
     * when a save fails with status 403.
     */
    var canWrite by mutableStateOf(false); private set
    /**
     * This filter, petFilter and mineOnly are passed unchanged to careTasks on every load; setting
     * one through its filter method triggers a reload.
     */
    var statusFilter by mutableStateOf(""); private set
    var petFilter by mutableStateOf(""); private set
    var mineOnly by mutableStateOf(false); private set
    /**
     * Only read by removeEditingTask, as a fallback when the edited task is no longer in tasks.
     */
    var detail by mutableStateOf<CareTask?>(null); private set
    var draft by mutableStateOf(CareDraft())
        private set
    /**
     * Maps a form field key to its message, filled either by draft.validate or by remapped
     * reminder validation errors.
     */
    var errors by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var saveError by mutableStateOf("")
        private set
    var saving by mutableStateOf(false)
        private set
    /**
     * Set by save when the edit would replace the original task; the form stays unsaved until
     * confirmReplacementAndSave or cancelReplacementConfirmation clears it.
     */
    var replacementConfirmationPending by mutableStateOf(false)
        private set
    /**
     * Incremented on each successful save started from the creation overlay, so the host can react
     * even to repeated identical saves.
     */
    var creationSavedTick by mutableStateOf(0)
        private set
    var creationSavedEvent by mutableStateOf(false)
        private set
    var message by mutableStateOf("")
        private set
    /**
     * Snapshot the draft is compared against for dirty; begin resets it, and each successful save
     * moves it to the saved value.
     */
    private var initial = draft
    val dirty get() = draft != initial
    /**
     * Route passed to navigate when the form closes, set by whichever entry point opened it.
     */
    private var formOrigin = "todayCare"
    /**
     * When true, a successful save stays on screen and signals through creationSavedTick and
     * creationSavedEvent instead of navigating and reloading.
     */
    private var creationOverlay = false
    /**
     * Generation counter for list loads: each load takes a new value, and a load whose value is no
     * longer current drops its result and leaves busy alone.
     */
    private var request = 0
    /**
     * Only open and reload store their job here, so cancelLoad and reload cancel list loads but
     * not save or task actions.
     */
    private var job: Job? = null

    /**
     * Called at the start of each action so a role change on the server is seen before anything is
     * written.
     */
    private suspend fun permissions() {
        canWrite = permission()
    }

    /**
     * Worked example: with request at 0, the first open moves it to 1 in cancelLoad and takes 2; a
     * second open moves it to 3 and takes 4, so the first job's loadTasks sees 4 and discards its
     * result.
     */
    fun open() {
        cancelLoad()
        val current = ++request
        job = scope.launch {
            busy = true
            try {
                permissions()
                // Pets, members and tasks are fetched concurrently, each wrapped in runCatching so
                // one failure does not cancel the other two requests.
                val petsRequest = async { runCatching { api.pets() } }
                val membersRequest = async { runCatching { api.careMembers() } }
                val tasksRequest = async { runCatching { loadTasks(current) } }
                // Failed pet or member fetches quietly become empty lists; only a task failure is
                // shown to the user.
                pets = petsRequest.await().getOrElse { emptyList() }
                members = membersRequest.await().getOrElse { emptyList() }
                val loadedTasks = tasksRequest.await()
                loadedTasks.onFailure {
                    tasks = null
                    error = if (it is ApiFailure) it.message ?: "" else "照护任务暂时无法加载，请重试"
                }.onSuccess { error = "" }
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so a superseded load stops instead of being reported as
                // a load error.
                throw failure
            } catch (failure: Exception) {
                error = readable(failure, "照护任务暂时无法加载，请重试")
            } finally {
                // A superseded job finishing late must not clear busy while the newer load is
                // still running.
                if (request == current) busy = false
            }
        }
    }

    /**
     * Always requests page 1 with the current filters; exceptions propagate to the caller, which
     * decides whether to restore the previous list.
     */
    internal suspend fun loadTasks(current: Int) {
        val loaded = api.careTasks(statusFilter, petFilter, mineOnly, 1)
        if (request != current) return
        tasks = loaded.items
        total = loaded.total
    }

    /**
     * Bumping request first makes any in-flight load discard its result even if cancellation
     * arrives after its network call returns.
     */
    fun cancelLoad() {
        request += 1
        job?.cancel()
        busy = false
    }

    fun retry() {
        open()
    }

    /**
     * Setting the same value is a no-op, so repeated taps on an active filter do not refetch.
     */
    fun filterStatus(value: String) {
        if (statusFilter != value) {
            statusFilter = value
            reload()
        }
    }

    fun filterPet(value: String) {
        if (petFilter != value) {
            petFilter = value
            reload()
        }
    }

    fun filterMine(value: Boolean) {
        if (mineOnly != value) {
            mineOnly = value
            reload()
        }
    }

    /**
     * Unlike open, this refetches only tasks, not pets or members, and on failure it restores the
     * list that was shown before.
     */
    private fun reload() {
        val previous = tasks
        val current = ++request
        job?.cancel()
        job = scope.launch {
            busy = true
            error = ""
            try {
                permissions()
                loadTasks(current)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                // The old list stays visible, and error explains that the refresh failed.
                tasks = previous
                error = readable(failure, "刷新失败，仍显示上次内容")
            } finally {
                if (request == current) busy = false
            }
        }
    }

    /**
     * Fire-and-forget: a read-only member is silently not navigated, and the pet preset falls back
     * to the current pet filter.
     */
    fun newTask(presetPetId: String? = null, origin: String = "todayCare") {
        creationOverlay = false
        formOrigin = origin
        scope.launch {
            try {
                permissions()
                if (!canWrite) return@launch
                if (pets.isEmpty()) pets = api.pets()
                if (members.isEmpty()) members = api.careMembers()
                begin(CareDraft(petId = presetPetId ?: petFilter))
                navigate("careForm")
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                error = readable(failure, "操作失败，请稍后重试")
            }
        }
    }

    suspend fun prepareCreation(presetPetId: String? = null, origin: String = "todayCare") {
        beginCreation(presetPetId, origin)
    }

    /**
     * Unlike newTask, this suspends and throws ApiFailure 403 for read-only members so the caller
     * can show the refusal. Example: with no preset and petFilter p1, origin care gives petId p1,
     * while origin todayCare gives an empty petId.
     */
    suspend fun beginCreation(presetPetId: String? = null, origin: String = "todayCare") {
        permissions()
        if (!canWrite) throw ApiFailure(403, "当前为只读成员，无法添加照护任务")
        if (pets.isEmpty()) pets = api.pets()
        if (members.isEmpty()) members = api.careMembers()
        formOrigin = origin
        creationOverlay = true
        creationSavedEvent = false
        begin(
            CareDraft(
                petId = presetPetId
                    ?: if (origin == "todayCare") "" else petFilter,
            ),
        )
    }

    /**
     * Ignored while a save is in flight; otherwise the draft resets to blank, so dirty becomes
     * false.
     */
    fun cancelCreation() {
        if (saving) return
        creationOverlay = false
        begin(CareDraft())
    }

    /**
     * Called by the host once it has consumed creationSavedEvent, so the same event is not handled
     * twice.
     */
    fun finishCreation() {
        creationOverlay = false
        creationSavedEvent = false
    }

    /**
     * Draft and initial get the same value, so a freshly opened form starts with dirty false and
     * no stale errors.
     */
    private fun begin(value: CareDraft) {
        draft = value
        initial = value
        errors = emptyMap()
        saveError = ""
    }

    /**
     * Relies on canWrite as last refreshed rather than asking again. The calendar switch defaults
     * to true when there is no calendar.
     */
    fun edit(task: CareTask, origin: String = "todayCare") {
        if (!canWrite) return
        creationOverlay = false
        // careEditDueFields splits the stored dueAt into the separate date and time fields the
        // form edits.
        val (dueDate, dueTime) = careEditDueFields(task.dueAt)
        begin(
            CareDraft(
                id = cleanCareText(task.id),
                title = cleanCareText(task.title),
                description = cleanCareText(task.description),
                petId = cleanCareText(task.petId),
                assigneeId = cleanCareText(task.assigneeId),
                dueDate = dueDate,
                dueTime = dueTime,
                calendarEnabled = calendar?.itemEnabled("care", task.id) ?: true,
            ),
        )
        formOrigin = origin
        navigate("careForm")
    }

    /**
     * Refreshes permission before editing, and reports a read-only member through error instead of
     * returning silently. Pet and member fetch failures become empty lists rather than aborting.
     */
    fun editFromTimeline(task: CareTask, origin: String) {
        scope.launch {
            try {
                permissions()
                if (!canWrite) {
                    error = "当前为只读成员，无法编辑照护任务"
                    return@launch
                }
                if (pets.isEmpty()) pets = runCatching { api.pets() }.getOrDefault(emptyList())
                if (members.isEmpty()) members = runCatching { api.careMembers() }.getOrDefault(emptyList())
                edit(task, origin)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                error = readable(failure, "操作失败，请稍后重试")
            }
        }
    }

    /**
     * Ignored while saving, so the form cannot drift from the value being sent; any edit clears
     * the previous validation output.
     */
    fun change(value: CareDraft) {
        if (!saving) { draft = value; errors = emptyMap(); saveError = "" }
    }

    fun cancelReplacementConfirmation() {
        replacementConfirmationPending = false
    }

    /**
     * Calls save again with the confirmation bypass, so validation and the original-task check run
     * again on the current draft.
     */
    fun confirmReplacementAndSave() {
        if (!replacementConfirmationPending) return
        replacementConfirmationPending = false
        save(confirmedReplacement = true)
    }

    /**
     * Blocked while saving so the in-flight save can still navigate or show its error on this
     * form.
     */
    fun back(route: String) {
        if (saving) return
        if (route == "care") cancelLoad()
        navigate(formOrigin)
    }

    /**
     * True only when a save would get past validation with the calendar enabled, and the calendar
     * itself asks for permission; false when there is no calendar.
     */
    fun shouldRequestCalendarPermission(): Boolean {
        if (saving || !canWrite || !draft.calendarEnabled) return false
        if (draft.validate().isNotEmpty()) return false
        return calendar?.shouldRequestItemPermission() == true
    }

    fun save() = save(confirmedReplacement = false)

    /**
     * Validation and the replacement checks run synchronously before any coroutine starts, so
     * invalid input never reaches the server.
     */
    private fun save(confirmedReplacement: Boolean) {
        if (saving) return
        errors = draft.validate()
        if (errors.isNotEmpty()) {
            saveError = "请检查表单中标出的内容"
            return
        }
        val value = draft
        // Whether the save replaces the original task is decided by
        // shouldReplaceCareTaskWithReminder from the draft id, the original repeat frequency and
        // whether the draft now repeats.
        val replacesOriginalTask = shouldReplaceCareTaskWithReminder(
            value.id,
            initial.repeatFreq,
            value.isRepeating,
        )
        // The original id is kept only if it is non-blank and still equals the draft id, so a
        // draft can never delete a task other than the one opened.
        val validatedEditingTaskId = initial.id?.takeIf {
            replacesOriginalTask && it == value.id && it.isNotBlank()
        }
        if (replacesOriginalTask && validatedEditingTaskId == null) {
            saveError = "无法确认原任务，请返回列表重新打开。"
            return
        }
        // Captured now so the later branch follows the overlay state at the moment of saving, not
        // any state set while the request runs.
        val inCreationOverlay = creationOverlay
        if (replacesOriginalTask && !confirmedReplacement) {
            // Replacing the original task needs an explicit confirmation first.
            replacementConfirmationPending = true
            return
        }
        // Set before launching so a second tap returns early at the top of this method.
        saving = true
        saveError = ""
        scope.launch {
            try {
                permissions()
                if (!canWrite) throw ApiFailure(403, "当前为只读成员，无法保存任务")
                // Taken before any server call so later checks can detect a change of account or
                // family during the save.
                val calendarIdentity = calendar?.identity()
                // One-off tasks are saved directly, and a blank time is stored as 12:00.
                if (!value.isRepeating) {
                    val saved = api.saveCareTask(value.copy(
                        dueDate = cleanCareText(value.dueDate),
                        dueTime = cleanCareText(value.dueTime).ifBlank { "12:00" }))
                    val calendarMessage = calendar?.saveCareChoice(
                        identity = calendarIdentity,
                        task = saved,
                        enabled = value.calendarEnabled,
                    ).orEmpty()
                    initial = value
                    // Blank parts are dropped before joining, so without a calendar message only
                    // the save notice is shown.
                    message = listOf("任务已保存", calendarMessage).filter(String::isNotBlank).joinToString("。")
                    if (!inCreationOverlay) navigate(formOrigin)
                    changed()
                    if (inCreationOverlay) {
                        creationSavedTick += 1
                        creationSavedEvent = true
                        creationOverlay = false
                    }
                    if (!inCreationOverlay) reload()
                } else {
                    // A repeating draft becomes a reminder: a blank date becomes today in
                    // reminderZone, a blank time becomes 12:00, and notifications are always on
                    // with reminderDays set to 3.
                    val reminder = ReminderDraft(
                        title = value.title,
                        type = value.reminderType,
                        petId = cleanCareText(value.petId),
                        date = cleanCareText(value.dueDate).ifBlank { LocalDate.now(reminderZone).toString() },
                        time = cleanCareText(value.dueTime).ifBlank { "12:00" },
                        repeatFreq = value.repeatFreq,
                        repeatInterval = value.repeatInterval,
                        reminderDays = "3",
                        notifyEnabled = true,
                        repeatUntil = value.repeatUntil,
                        calendarEnabled = value.calendarEnabled,
                        repeatWeekdays = value.repeatWeekdays,
                    )
                    val reminderErrors = reminder.validate()
                    if (reminderErrors.isNotEmpty()) {
                        // Reminder field keys are mapped back to the care form's fields.
                        errors = reminderErrors.mapKeys {
                            when (it.key) {
                                "date" -> "dueDate"
                                "time" -> "dueTime"
                                else -> it.key
                            }
                        }
                        // Example: a reminder error under the date key is shown on the dueDate
                        // field, and the first message becomes the form-level error.
                        saveError = reminderErrors.values.first()
                    } else {
                        val originalTaskId = validatedEditingTaskId
                        // Non-null originalTaskId means a conversion; the identity is fetched once
                        // and reused in every later conversion call.
                        val conversionIdentity = if (originalTaskId != null) api.verifiedIdentity() else null
                        if (originalTaskId != null) {
                            if (conversionIdentity == null) {
                                saveError = "无法确认当前账号与家庭，请刷新后再转换任务。"
                                return@launch
                            }
                            // A false result means a conversion record already exists for this
                            // task, so its recorded state decides what happens next.
                            if (!api.beginCareTaskConversion(originalTaskId)) {
                                // An earlier conversion exists; its reminder is only adopted once verified.
                                when (val state = api.conversionState(originalTaskId, conversionIdentity)) {
                                    // An unknown or pending state could mean a reminder already
                                    // exists, so nothing is created until the lists are checked.
                                    null, "pending" -> {
                                        saveError = "这条任务的转换状态待核对。请刷新提醒和照护任务列表后再操作。"
                                        return@launch
                                    }
                                    else -> {
                                        if (state.startsWith("reminder:") || state.startsWith("confirmed:reminder:")) {
                                            // Example: the state confirmed:reminder:r9 gives
                                            // reminder id r9.
                                            val reminderId = state.substringAfterLast(':')
                                            // The earlier reminder is adopted only if it can be
                                            // fetched, the server confirms the original is gone
                                            // and the identity is unchanged; a failed fetch or
                                            // check counts as not adopted.
                                            val existingReminder = runCatching { api.getReminder(reminderId) }.getOrNull()
                                            val absent = runCatching {
                                                api.confirmCareTaskAbsent(originalTaskId, conversionIdentity)
                                            }.getOrDefault(false)
                                            if (existingReminder != null && absent &&
                                                api.verifiedIdentity() == conversionIdentity) {
                                                // An already-confirmed state short-circuits the ||
                                                // and skips recording the confirmation again.
                                                val recorded = state.startsWith("confirmed:") ||
                                                    api.setCareTaskConversionReminderConfirmed(
                                                        originalTaskId, conversionIdentity, reminderId,
                                                    )
                                                if (recorded) {
                                                    val recalled = calendarIdentity?.let {
                                                        calendar?.convertedCare(it, existingReminder, originalTaskId)
                                                    }.orEmpty()
                                                    if (!api.finishCareTaskConversion(
                                                            originalTaskId, conversionIdentity)) {
                                                        saveError = "原任务和周期提醒已确认，但待核对状态未清理。请刷新核对。"
                                                        return@launch
                                                    }
                                                    initial = value
                                                    message = listOf("已改为周期任务，原任务已确认删除。", recalled)
                                                        .filter(String::isNotBlank).joinToString(" ")
                                                    // This adoption path neither bumps creationSavedTick
                                                    // nor reloads the list.
                                                    if (!inCreationOverlay) navigate(formOrigin)
                                                    changed()
                                                    return@launch
                                                }
                                                saveError = "转换确认状态未保存，请刷新核对。"
                                                return@launch
                                            }
                                        }
                                        // Reached for any other state or when adoption checks
                                        // fail; the original task is left untouched.
                                        saveError = "周期提醒已创建或创建结果待核对，请刷新任务和提醒列表。"
                                        return@launch
                                    }
                                }
                            }
                        }
                        // A failed plain creation goes to the outer handler. In a conversion, a
                        // fixed set of failure codes releases the conversion claim and cancels the
                        // calendar conversion before rethrowing; any other failure leaves the
                        // outcome unknown and keeps the original.
                        val savedReminder = try {
                            api.saveReminder(reminder)
                        } catch (exception: CancellationException) {
                            throw exception
                        } catch (exception: Exception) {
                            if (originalTaskId == null) {
                                throw exception
                            }
                            if (exception is ApiFailure && exception.code in
                                setOf(40000, 40001, 40301, 40302) && conversionIdentity != null
                            ) {
                                api.releaseCareTaskConversionAfterDefiniteCreateFailure(
                                    originalTaskId, conversionIdentity)
                                calendarIdentity?.let { calendar?.cancelCareConversion(it, originalTaskId) }
                                throw exception
                            }
                            saveError = "周期提醒创建结果待核对，原任务已保留。请先刷新提醒列表。"
                            return@launch
                        }
                        // Plain repeating creation follows the same success steps as a one-off
                        // save.
                        if (originalTaskId == null) {
                            val reminderCalendarMessage = calendar?.saveReminderChoice(
                                identity = calendarIdentity,
                                reminder = savedReminder,
                                enabled = value.calendarEnabled,
                            ).orEmpty()
                            initial = value
                            message = listOf("周期任务已创建，可在提醒页管理", reminderCalendarMessage)
                                .filter(String::isNotBlank)
                                .joinToString("。")
                            if (!inCreationOverlay) navigate(formOrigin)
                            changed()
                            if (inCreationOverlay) {
                                creationSavedTick += 1
                                creationSavedEvent = true
                                creationOverlay = false
                            }
                            if (!inCreationOverlay) reload()
                        } else {
                            // conversionIdentity is non-null here, because a null value returned
                            // earlier.
                            val verifiedIdentity = conversionIdentity ?: throw IllegalStateException(
                                "Required value was null.")
                            // The new reminder id is recorded on the conversion before the
                            // original is touched; a blank id or a failed record stops with both
                            // items kept.
                            if (savedReminder.id.isBlank() || !api.recordCareTaskConversionReminder(
                                    originalTaskId, savedReminder.id, verifiedIdentity)) {
                                saveError = "周期提醒已创建，但转换状态未能保存。请保留当前页面并核对提醒列表。"
                                return@launch
                            }
                            // Both the server identity and the calendar identity must still match
                            // before the original task is deleted.
                            val identityMatched = api.verifiedIdentity() == verifiedIdentity &&
                                (calendar == null || calendar.identity() == calendarIdentity)
                            if (!identityMatched) {
                                saveError = "周期提醒创建结果或当前家庭待核对，原任务已保留。请刷新后检查。"
                                return@launch
                            }
                            val reminderCalendarMessage = calendar?.saveReminderChoice(
                                identity = calendarIdentity,
                                reminder = savedReminder,
                                enabled = value.calendarEnabled,
                                allowCreate = false,
                            ).orEmpty()
                            // With a calendar, three preconditions must hold before deletion: a
                            // disabled choice must really be off for the new reminder, a calendar
                            // identity must exist, and beginCareConversion must succeed.
                            if (calendar != null) {
                                if (!value.calendarEnabled &&
                                    calendar.itemEnabled("reminder", savedReminder.id)
                                ) {
                                    saveError = "周期提醒已创建，但日历选择未保存。原任务保留，请核对提醒设置。"
                                    return@launch
                                }
                                if (calendarIdentity == null) {
                                    saveError = "周期提醒已创建，但当前家庭无法确认。原任务保留，请刷新核对。"
                                    return@launch
                                }
                                val began = try {
                                    calendar.beginCareConversion(calendarIdentity, originalTaskId)
                                } catch (exception: Exception) {
                                    saveError = "周期提醒已创建，但日历转换状态无法记录。原任务保留，请重试日历同步。"
                                    return@launch
                                }
                                if (!began) {
                                    saveError = "周期提醒已创建，日历转换状态待核对。原任务保留，请检查照护任务列表。"
                                    return@launch
                                }
                            }
                            try {
                                // Deleting the original is the first irreversible step, which is
                                // why every check above returns before it.
                                api.deleteCareTask(originalTaskId)
                            } catch (exception: CancellationException) {
                                throw exception
                            } catch (exception: Exception) {
                                // On a failed delete the new reminder is still passed to the
                                // calendar, and its message is appended to the error.
                                calendar?.reminder(calendarIdentity, savedReminder)
                                saveError = listOf(
                                    "周期提醒已创建，原任务删除未确认。请刷新照护任务列表核对，原日历事件已保留。",
                                    reminderCalendarMessage,
                                ).filter(String::isNotBlank).joinToString(" ")
                                return@launch
                            }
                            // && short-circuits, so the confirmation is recorded only after
                            // absence, the stored reminder id and an unchanged identity have all
                            // been verified.
                            val absent = api.confirmCareTaskAbsent(originalTaskId, verifiedIdentity)
                            val stored = api.getReminder(savedReminder.id)
                            val confirmed = absent && stored.id == savedReminder.id &&
                                api.verifiedIdentity() == verifiedIdentity &&
                                api.setCareTaskConversionReminderConfirmed(
                                    originalTaskId, verifiedIdentity, savedReminder.id)
                            if (!confirmed) {
                                saveError = "原任务删除或周期提醒状态待核对。请刷新任务与提醒列表。"
                                return@launch
                            }
                            val recalled = calendarIdentity?.let {
                                calendar?.convertedCare(it, savedReminder, originalTaskId)
                            }.orEmpty()
                            // finishCareTaskConversion clears the pending conversion record; if it
                            // fails, the user is asked to check, even though both items are
                            // confirmed.
                            if (!api.finishCareTaskConversion(originalTaskId, verifiedIdentity)) {
                                saveError = "原任务和周期提醒已确认，但待核对状态未清理。请刷新核对。"
                                return@launch
                            }
                            initial = value
                            message = listOf("已改为周期任务，原任务已删除", reminderCalendarMessage, recalled)
                                .filter(String::isNotBlank).joinToString("。")
                            if (!inCreationOverlay) navigate(formOrigin)
                            changed()
                            if (inCreationOverlay) {
                                creationSavedTick += 1
                                creationSavedEvent = true
                                creationOverlay = false
                            }
                            if (!inCreationOverlay) reload()
                        }
                    }
                }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                // The finally below also runs on every return@launch path, so saving is always
                // cleared.
                if (failure is ApiFailure && failure.status == 403) canWrite = false
                // Date, number, JSON and cast failures all map to the date-or-time format message;
                // any other non-API failure is reported as a connection problem.
                saveError = when (failure) {
                    is ApiFailure -> failure.message ?: ""
                    is DateTimeParseException, is DateTimeException, is NumberFormatException,
                    is JSONException, is ClassCastException -> "日期或时间格式无效，请检查后重试"
                    else -> "连接中断，请稍后重试"
                }
            } finally { saving = false }
        }
    }

    /**
     * A PENDING task is completed and any other status reopens it. The message and calendar entry
     * follow the task returned by the server, and the list reloads under a fresh request number.
     */
    fun toggleComplete(task: CareTask) {
        if (busy) return
        val current = ++request
        scope.launch {
            busy = true
            try {
                permissions()
                val calendarIdentity = calendar?.identity()
                val updated = if (task.status == "PENDING") api.completeCareTask(task.id) else api.reopenCareTask(task.id)
                calendar?.care(calendarIdentity, updated)
                message = if (updated.status == "COMPLETED") "任务已完成" else "任务已重新打开"
                changed()
                loadTasks(current)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                error = if (failure is ApiFailure) failure.message ?: "" else "操作失败，请稍后重试"
            } finally { busy = false }
        }
    }

    /**
     * Same flow as toggleComplete, but the request number for the reload is taken only after the
     * cancel succeeds.
     */
    fun cancelTask(task: CareTask) {
        if (busy) return
        scope.launch {
            busy = true
            try {
                permissions()
                val calendarIdentity = calendar?.identity()
                val cancelled = api.cancelCareTask(task.id)
                calendar?.care(calendarIdentity, cancelled)
                message = "任务已取消"
                changed()
                loadTasks(++request)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                error = if (failure is ApiFailure) failure.message ?: "" else "取消失败，请稍后重试"
            } finally { busy = false }
        }
    }

    /**
     * Returns true when deletion has started, not when it succeeds. The task is looked up in the
     * list first, then in detail, so an edit opened from a stale list is refused.
     */
    fun removeEditingTask(): Boolean {
        if (busy || saving || !canWrite) return false
        val taskId = draft.id
        val task = tasks.orEmpty().firstOrNull { it.id == taskId }
            ?: detail?.takeIf { it.id == taskId }
        if (task == null) {
            error = "任务列表已过期，请返回刷新后再删除"
            saveError = error
            return false
        }
        saving = true
        saveError = ""
        // The callback replaces the list refresh: it clears saving and leaves the form through
        // back.
        removeTask(task) {
            saving = false
            back("careForm")
        }
        return true
    }

    /**
     * With onRemoved, errors are also copied to saveError and saving is reset in finally; without
     * it, the list reloads after a successful delete.
     */
    fun removeTask(task: CareTask, onRemoved: (() -> Unit)? = null) {
        if (busy) return
        scope.launch {
            busy = true
            try {
                permissions()
                val calendarIdentity = calendar?.identity()
                api.deleteCareTask(task.id)
                calendar?.deleted(calendarIdentity, "care", task.id)
                message = "任务已删除"
                changed()
                if (onRemoved != null) onRemoved() else loadTasks(++request)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                error = if (failure is ApiFailure) failure.message ?: "" else "删除失败，请稍后重试"
                if (onRemoved != null) saveError = error
            } finally {
                busy = false
                if (onRemoved != null) saving = false
            }
        }
    }

    /**
     * Server failures show their own message (empty if it has none); anything else shows the
     * caller's fallback.
     */
    private fun readable(error: Exception, fallback: String): String =
        if (error is ApiFailure) error.message ?: "" else fallback
}
