/*
 * Holds the Compose-observable state for a reminder list, its detail screen and its edit form, and
 * makes the API calls behind them inside the supplied coroutine scope. Loads go through reload,
 * which tags each launch with an increasing request number so that a superseded load throws its
 * result away. Writes go through mutate, which stops any load, checks write permission, runs the
 * action, and on success calls changed and then reload. An optional calendar is given its identity
 * from before each write along with the result. Screens are switched by passing route strings to
 * navigate.
 */
package com.talnolin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talnolin.app.calendar.TalnoLinCalendar
import com.talnolin.app.data.FoodDraft
import com.talnolin.app.data.Pet
import com.talnolin.app.data.TalnoLinApi
import com.talnolin.app.data.Reminder
import com.talnolin.app.data.ReminderDraft
import com.talnolin.app.data.activePendingReminders
import com.talnolin.app.data.foodZone
import com.talnolin.app.data.reminderHasEnded
import com.talnolin.app.data.reminderTime
import com.talnolin.app.data.reminderZone
import com.talnolin.app.ui.formSaveDestination
import java.time.OffsetDateTime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * permission is awaited again before every load and write, so canWrite always reflects the latest
 * answer; a null calendar turns every calendar step into a no-op.
 */
class ReminderModel(
    private val api: TalnoLinApi,
    private val scope: CoroutineScope,
    private val permission: suspend () -> Boolean,
    private val navigate: (String) -> Unit,
    private val changed: () -> Unit,
    private val calendar: TalnoLinCalendar? = null
) {
    var pets by mutableStateOf(listOf<Pet>()); private set
    var records by mutableStateOf<List<Reminder>?>(null); private set
    var total by mutableStateOf<Int?>(null); private set
    var filter by mutableStateOf("pending"); private set
    var petId by mutableStateOf(""); private set
    var selectedDate by mutableStateOf(""); private set // empty means no date filter
    var hasMore by mutableStateOf(false); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf(""); private set
    var canWrite by mutableStateOf(false); private set
    var permissionKnown by mutableStateOf(false); private set
    var detail by mutableStateOf<Reminder?>(null); private set
    var draft by mutableStateOf(ReminderDraft()); private set
    /**
     * Snapshot of the draft that dirty compares against; begin sets it and the draft together, and
     * a successful save moves it to the submitted draft.
     */
    private var initial = draft
    var errors by mutableStateOf(mapOf<String, String>()); private set
    var saveError by mutableStateOf(""); private set
    var saving by mutableStateOf(false); private set
    var message by mutableStateOf(""); private set
    internal var feedingQuickLogState by mutableStateOf(FeedingQuickLogState())
        private set
    var quickFoodError by mutableStateOf("")
        private set
    var quickFoodSaving by mutableStateOf(false)
        private set

    /**
     * Last page that was actually applied; it changes only when a response that is still current
     * is accepted.
     */
    private var page = 1
    private var formOrigin = "reminders"
    private var detailOrigin = "reminders"
    /**
     * Generation counter: a load keeps the value it was started with and applies results, errors
     * or busy only while that value still matches.
     */
    private var request = 0
    private var job: Job? = null
    val dirty get() = draft != initial

    /**
     * Bumping request first makes a load that has passed its cancellation points drop its result;
     * busy is cleared here because the stale coroutine's finally will no longer touch it.
     */
    fun cancelLoad() {
        request += 1
        job?.cancel()
        busy = false
    }

    private suspend fun permissions() {
        canWrite = permission()
        permissionKnown = true
    }

    /**
     * With a pet given, the list is reset and the filter goes back to pending; without one, only
     * the pet filter is cleared and the current filter is kept.
     */
    fun open(selectedPet: String? = null) {
        selectedDate = ""
        if (selectedPet != null) {
            petId = selectedPet
            records = null
            total = null
            hasMore = false
            filter = "pending"
        } else {
            petId = ""
        }
        navigate("reminders")
        message = ""
        reload()
    }

    /**
     * Selecting the current value does nothing; otherwise records becomes null so the screen shows
     * an unloaded list instead of rows from the old selection.
     */
    fun selectPet(value: String) {
        if (petId == value) return
        petId = value
        records = null
        total = null
        hasMore = false
        reload()
    }

    fun selectFilter(value: String) {
        if (filter == value) return
        filter = value
        records = null
        total = null
        hasMore = false
        reload()
    }

    fun selectDate(value: String) {
        if (selectedDate == value) return
        selectedDate = value
        records = null
        total = null
        hasMore = false
        reload()
    }

    fun clearDate() = selectDate("")

    fun postpone(days: Int) {
        val current = detail ?: return
        // Only the offered 1, 3 or 7 day steps on pending reminders are accepted; anything else
        // returns silently.
        if (days !in listOf(1, 3, 7) || current.status != "PENDING") return
        mutate(false) {
            val previousIdentity = calendar?.identity()
            // The due time is shifted in its own offset and then read in reminderZone. For
            // example, a local time of 09:30:15 prints as "09:30:15" and take(5) keeps "09:30",
            // which suits the hours:minutes form field.
            val moved = OffsetDateTime.parse(current.dueAt).plusDays(days.toLong())
                .atZoneSameInstant(reminderZone)
            val saved = api.saveReminder(
                ReminderDraft.fromReminder(current).copy(
                    date = moved.toLocalDate().toString(),
                    time = moved.toLocalTime().toString().take(5),
                    originalDueAt = moved.toOffsetDateTime().toString()
                )
            )
            detail = saved
            calendar?.reminder(previousIdentity, saved)
            message = "已延后 $days 天"
            changed()
            reload()
        }
    }

    fun reload(more: Boolean = false) {
        // Paging is refused while a load runs or when the server reported no further page; a full
        // reload is always allowed.
        if (more && (busy || !hasMore)) return
        cancelLoad()
        val version = ++request
        // With page 2 applied, more gives page 3; a fresh load always restarts at 1.
        val nextPage = if (more) page + 1 else 1
        val currentFilter = filter
        val currentPet = petId
        // The date filter is sent only under the "all" filter; other filters query without a date.
        val currentDate = if (filter == "all") selectedDate else ""
        job = scope.launch {
            busy = true
            error = ""
            try {
                permissions()
                val petList = api.pets()
                val response = api.reminders(
                    currentFilter,
                    currentPet,
                    currentDate,
                    nextPage
                )
                // Checked after both awaits, so a pet or filter change made during the calls
                // discards this response.
                if (request != version) return@launch
                // For filters other than all and completed, only the reminders kept by
                // activePendingReminders are shown, so the visible count may be lower than total.
                val visible = if (currentFilter == "all" || currentFilter == "completed") response.items else activePendingReminders(response.items)
                pets = petList
                // Appended pages are deduplicated by id, keeping the first copy, so a row that
                // moved between pages is not listed twice.
                records = if (more) (records ?: emptyList()).plus(visible).distinctBy { it.id } else visible
                total = response.total
                hasMore = response.hasMore
                page = nextPage
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                if (request == version) error = failure.readable("连接中断，已读取的提醒仍保留，请重试。")
            } finally {
                if (request == version) busy = false
            }
        }
    }

    /**
     * Opening a detail stops list loading, and a form opened from here will return to the detail.
     */
    fun show(record: Reminder, origin: String = "reminders") {
        cancelLoad()
        detail = record
        detailOrigin = origin
        formOrigin = "reminderDetail"
        message = ""
        error = ""
        navigate("reminderDetail")
    }

    /**
     * Suspends and throws a 403 ApiFailure for read-only members, so the caller must catch it; the
     * pet list is fetched again before the form opens.
     */
    suspend fun prepareCreation(origin: String) {
        cancelLoad()
        permissions()
        if (!canWrite) throw com.talnolin.app.data.ApiFailure(403, "当前为只读成员，无法添加提醒")
        val allPets = api.pets()
        pets = allPets
        formOrigin = origin
        // The list's pet filter is carried into the new draft only if that pet still exists;
        // otherwise the draft starts with no pet.
        val selected = petId.takeIf { selectedId -> allPets.any { it.id == selectedId } }.orEmpty()
        begin(ReminderDraft(petId = selected))
    }

    fun edit() {
        val current = detail ?: return
        if (saving || !canWrite) return
        if (reminderHasEnded(current.repeatUntil)) {
            message = "该提醒已结束，只可查看或删除"
            return
        }
        formOrigin = "reminderDetail"
        // The calendar switch starts on unless a calendar exists and reports this reminder as
        // disabled.
        begin(ReminderDraft.fromReminder(current, calendar?.itemEnabled("reminder", current.id) != false))
    }

    /**
     * Setting draft and initial to the same value makes dirty false until the user edits.
     */
    private fun begin(value: ReminderDraft) {
        draft = value
        initial = value
        errors = emptyMap()
        saveError = ""
        navigate("reminderForm")
    }

    fun change(value: ReminderDraft) {
        // Edits are ignored during a save so the form keeps showing what was submitted.
        if (!saving) {
            draft = value
            errors = emptyMap()
            saveError = ""
        }
    }

    fun back(route: String) {
        if (!saving) navigate(if (route == "reminderForm") formOrigin else detailOrigin)
    }

    /**
     * Calendar permission is only worth asking for when a save with calendar enabled would pass
     * validation.
     */
    fun shouldRequestCalendarPermission(): Boolean {
        if (saving || !canWrite || !draft.calendarEnabled || draft.validate().isNotEmpty()) {
            return false
        }
        return calendar?.shouldRequestItemPermission() == true
    }

    fun save() {
        if (saving) return
        errors = draft.validate()
        if (errors.isNotEmpty()) {
            saveError = "请检查表单中标出的内容"
            return
        }
        // The draft is captured before launching so the saved value and the new initial snapshot
        // refer to exactly what was sent.
        val submitted = draft
        mutate(true) {
            val previousIdentity = calendar?.identity()
            val saved = api.saveReminder(submitted)
            val calendarMessage = calendar?.saveReminderChoice(
                previousIdentity,
                saved,
                submitted.calendarEnabled
            ).orEmpty()
            initial = submitted
            detail = saved
            message = listOf("提醒已保存", calendarMessage).filter(String::isNotBlank).joinToString("。")
            navigate(formSaveDestination(submitted.id, formOrigin, "reminderDetail"))
            changed()
            reload()
        }
    }

    fun completeOrReopen() {
        val current = detail ?: return
        mutate(false) {
            val previousIdentity = calendar?.identity()
            // Any status other than PENDING is reopened; a pending reminder is completed, and the
            // completion response holds the updated reminder plus an optional next occurrence.
            if (current.status != "PENDING") {
                val reminder = api.reopenReminder(current.id)
                detail = reminder
                calendar?.reminder(previousIdentity, reminder)
                message = "已重新开启提醒"
                changed()
                reload()
            } else {
                val response = api.completeReminder(current.id) as JSONObject
                calendar?.completedReminder(previousIdentity, response)
                detail = Reminder.fromJson(response.getJSONObject("reminder"))
                val next = response.optJSONObject("next")
                message = if (next == null) "已完成这条提醒" else "已完成，下次提醒：${reminderTime(next.getString("dueAt"))}"
                changed()
                reload()
            }
        }
    }

    fun completeFromList(record: Reminder) {
        // A tap while another write runs is dropped here, before mutate would drop it anyway.
        if (record.status != "PENDING" || saving) return
        mutate(false) {
            val previousIdentity = calendar?.identity()
            val response = api.completeReminder(record.id) as JSONObject
            calendar?.completedReminder(previousIdentity, response)
            feedingQuickLogState = feedingQuickLogState.afterSuccessfulCompletion(record)
            quickFoodError = ""
            val next = response.optJSONObject("next")
            message = if (next == null) "已完成这条提醒" else "已完成，下次提醒：${reminderTime(next.getString("dueAt"))}"
            changed()
            reload()
        }
    }

    fun dismissQuickFood() {
        feedingQuickLogState = feedingQuickLogState.skipFoodLog()
        quickFoodError = ""
    }

    fun saveQuickFood(name: String, amount: String, unit: String, note: String, foodType: String = "MAIN") {
        // Only works while the quick-log state names a pet to prompt for.
        val promptPetId = feedingQuickLogState.foodPromptPetId ?: return
        if (quickFoodSaving) return
        val record = FoodDraft(
            petId = promptPetId,
            foodType = foodType,
            name = name,
            amount = amount,
            unit = unit,
            fedAt = OffsetDateTime.now(foodZone).withSecond(0).withNano(0).toString(),
            note = note
        )
        val validation = record.validate()
        if (validation.isNotEmpty()) {
            // Only the first validation message is shown.
            quickFoodError = validation.values.first()
            return
        }
        quickFoodSaving = true
        quickFoodError = ""
        // Runs outside mutate with its own saving flag, so it does not block reminder writes.
        // Every non-cancellation failure shows the same message.
        scope.launch {
            try {
                permissions()
                if (!canWrite) throw com.talnolin.app.data.ApiFailure(403, "当前为只读成员，无法保存饮食记录")
                api.createFoodRecord(record)
                message = "饮食记录已保存"
                dismissQuickFood()
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                quickFoodError = "饮食记录未保存；喂食打卡已完成"
            } finally {
                quickFoodSaving = false
            }
        }
    }

    fun remove() {
        val current = detail ?: return
        mutate(false) {
            val previousIdentity = calendar?.identity()
            api.deleteReminder(current.id)
            calendar?.deleted(previousIdentity, "reminder", current.id)
            // The row is removed locally at once so the list is correct before reload returns.
            records = records?.filterNot { it.id == current.id }
            detail = null
            message = "提醒已删除"
            navigate("reminders")
            changed()
            reload()
        }
    }

    private fun mutate(form: Boolean, action: suspend () -> Unit) {
        // At most one write runs at a time; a call during a save is discarded, not queued.
        if (saving) return
        cancelLoad()
        saving = true
        error = ""
        saveError = ""
        scope.launch {
            try {
                permissions()
                if (!canWrite) throw com.talnolin.app.data.ApiFailure(403, "当前为只读成员，无法修改提醒")
                action()
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                // A 403 from the server also flips canWrite to false so write controls can be
                // hidden without another permission call.
                if (failure is com.talnolin.app.data.ApiFailure && failure.status == 403) {
                    canWrite = false
                }
                val readableFailure = failure.readable("操作结果暂未确认，请返回列表刷新检查。输入已保留，确认后再重试。")
                // form picks where the failure is shown: the form's saveError or the screen's
                // error.
                if (form) saveError = readableFailure else error = readableFailure
            } finally {
                saving = false
            }
        }
    }

    /**
     * ApiFailure messages are shown as given, or as empty if null; any other exception shows the
     * caller's fallback text.
     */
    private fun Exception.readable(fallback: String) = if (this is com.talnolin.app.data.ApiFailure) message.orEmpty() else fallback
}
