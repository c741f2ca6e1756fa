/*
 * Holds Compose-observable state for a screen of pending pet care tasks, which are arranged into a
 * timeline relative to a local "today". The open and reload paths launch coroutines that refresh
 * write permission, fetch pets, then read every page of pending tasks for the selected pet. A
 * shared request counter acts as a token: each load takes a new value, and results, errors and the
 * busy flag from a load that is no longer current are dropped. Completing a reminder and saving a
 * quick food record are writes; a successful completion offers the quick food form for that
 * reminder's pet. A separate midnight job advances today and reloads.
 */
package com.talnolin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talnolin.app.calendar.TalnoLinCalendar
import com.talnolin.app.data.ApiFailure
import com.talnolin.app.data.CareTask
import com.talnolin.app.data.CareTimeline
import com.talnolin.app.data.FoodDraft
import com.talnolin.app.data.Pet
import com.talnolin.app.data.TalnoLinApi
import com.talnolin.app.data.Reminder
import com.talnolin.app.data.careTimeline
import com.talnolin.app.data.foodZone
import com.talnolin.app.data.reminderZone
import java.time.Duration
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class TodayCareModel(
    private val api: TalnoLinApi,
    private val scope: CoroutineScope,
    private val permission: suspend () -> Boolean,
    private val navigate: (String) -> Unit,
    private val changed: () -> Unit,
    private val calendar: TalnoLinCalendar? = null,
    private val openTask: (CareTask) -> Unit = {},
    private val openReminder: (Reminder) -> Unit = {}
) {
    var pets by mutableStateOf<List<Pet>>(emptyList()); private set
    var selectedPetId by mutableStateOf(""); private set
    // Null means tasks are not loaded yet; selectPet resets it to null, and timeline is then null
    // as well.
    var tasks by mutableStateOf<List<CareTask>?>(null); private set
    var today by mutableStateOf(LocalDate.now(reminderZone)); private set
    // Starts at 14, grows by 14 per loadMore call and goes back to 14 when the pet changes.
    var visibleDays by mutableStateOf(14); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf(""); private set
    var canWrite by mutableStateOf(false); private set
    var message by mutableStateOf(""); private set
    // Ids of reminders whose completion is in flight, so repeated taps on the same reminder are
    // ignored.
    var busyIds by mutableStateOf(emptySet<String>()); private set
    // When not null, the quick food form is offered for this pet id.
    var quickPetId by mutableStateOf<String?>(null); private set
    var quickSaving by mutableStateOf(false); private set
    var quickError by mutableStateOf(""); private set

    private var job: Job? = null
    private var midnightJob: Job? = null
    // Token counter: each load takes a new value, and cancelLoad bumps it so late results from a
    // cancelled load change nothing.
    private var request = 0

    private suspend fun permissions() { canWrite = permission() }

    // Recomputed on every read from the current tasks and today.
    val timeline: CareTimeline?
        get() = tasks?.let { careTimeline(it, today) }

    fun editTask(task: CareTask) {
        openTask(task)
    }

    fun showReminder(reminder: Reminder) {
        openReminder(reminder)
    }

    // Clears load state and messages but starts no load; it only restarts the midnight job, which
    // cancelLoad stopped.
    fun navigate() {
        cancelLoad()
        navigate("todayCare")
        error = ""
        message = ""
        scheduleMidnightRefresh()
    }

    fun open() {
        cancelLoad()
        scheduleMidnightRefresh()
        val current = ++request
        job = scope.launch {
            busy = true
            error = ""
            try {
                permissions()
                pets = api.pets()
                load(current)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                if (request == current) {
                    this@TodayCareModel.error = readable(error, "未来照护暂时无法加载，请重试")
                }
            } finally {
                if (request == current) busy = false
            }
        }
    }

    fun cancelLoad() {
        // Bumping the token first makes sure an in-flight job cannot write state even if it is
        // already past a suspension point.
        request += 1
        job?.cancel()
        midnightJob?.cancel()
        busy = false
    }

    fun retry() {
        open()
    }

    fun loadMore() {
        visibleDays += 14
    }

    fun selectPet(value: String) {
        // Reselecting the same pet is a no-op; otherwise the old pet's tasks are cleared before
        // reloading.
        if (selectedPetId == value) return
        selectedPetId = value
        tasks = null
        visibleDays = 14
        reload()
    }

    private suspend fun load(current: Int) {
        val loaded = loadTasks(selectedPetId)
        // tasks, today and error are updated only while this call is still the latest request.
        if (request != current) return
        tasks = loaded
        today = LocalDate.now(reminderZone)
        error = ""
    }

    // Walks every page of pending tasks, keeping the first copy of each non-blank id.
    private suspend fun loadTasks(petId: String): List<CareTask> {
        // Insertion order follows server order; for example, page 1 with A and B and page 2 with B
        // and C yields A, B, C.
        val collected = LinkedHashMap<String, CareTask>()
        var page = 1
        while (true) {
            val result = api.careTasks("PENDING", petId, false, page)
            result.items.filter { it.id.isNotBlank() }.forEach { collected.putIfAbsent(it.id, it) }
            // An exception on any page propagates and discards the pages collected so far.
            if (!result.hasMore) break
            page += 1
        }
        return collected.values.toList()
    }

    private fun reload() {
        cancelActiveJob()
        // Captured so a failed refresh can restore the previous list; after selectPet this is
        // null.
        val oldTasks = tasks
        val current = ++request
        job = scope.launch {
            busy = true
            error = ""
            try {
                permissions()
                val nextPets = api.pets()
                load(current)
                // Unlike open, pets are replaced only after tasks load and only if this request is
                // still current.
                if (request == current) pets = nextPets
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                if (request == current) {
                    tasks = oldTasks
                    this@TodayCareModel.error = readable(error, "刷新失败，仍显示上次内容")
                }
            } finally {
                if (request == current) busy = false
            }
        }
    }

    private fun cancelActiveJob() {
        // Neither bumps the token nor touches the midnight job; callers take a new token
        // themselves.
        job?.cancel()
        busy = false
    }

    fun complete(item: Reminder) {
        if (!canWrite || item.id in busyIds) return
        busyIds = busyIds + item.id
        scope.launch {
            try {
                permissions()
                if (!canWrite) throw ApiFailure(403, "当前为只读成员，无法完成喂食打卡")
                // Identity is read before the completion call and passed with the response to the
                // calendar.
                val identity = calendar?.identity()
                val response = api.completeReminder(item.id) as? JSONObject
                calendar?.completedReminder(identity, response)
                // A response that is not a JSONObject, or that has no "next" object, gives the
                // plain check-in message.
                message = if (response?.optJSONObject("next") == null) "喂食已打卡" else "已完成，已生成下次提醒"
                changed()
                // Runs inside this coroutine, so the quick food form appears only after the
                // refresh finishes.
                reloadAndAwait()
                if (item.petId.isNotBlank()) quickPetId = item.petId
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // A 409 status only refreshes the list and shows no error.
                if (error is ApiFailure && error.status == 409) {
                    reloadAndAwait()
                } else {
                    this@TodayCareModel.error = "喂食打卡失败，请稍后重试"
                }
            } finally {
                // Always frees the id, whether the completion succeeded, failed or was cancelled.
                busyIds = busyIds - item.id
            }
        }
    }

    // Same token rules as reload, but it runs in the caller's coroutine and refreshes neither
    // permission nor pets.
    private suspend fun reloadAndAwait() {
        // Cancels only the stored load job, not the calling coroutine, which was launched
        // separately.
        cancelActiveJob()
        val current = request + 1
        request = current
        val oldTasks = tasks
        try {
            busy = true
            load(current)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (request == current) {
                tasks = oldTasks
                this@TodayCareModel.error = readable(error, "刷新失败，仍显示上次内容")
            }
        } finally {
            if (request == current) busy = false
        }
    }

    fun dismissQuickFood() {
        quickPetId = null
        quickError = ""
    }

    fun saveQuickFood(name: String, amount: String, unit: String, note: String, foodType: String = "MAIN") {
        val petId = quickPetId ?: return
        if (quickSaving) return
        // Seconds and nanoseconds are zeroed, so a time of 08:15:42.3 is sent as 08:15.
        val fedAt = OffsetDateTime.now(foodZone).withSecond(0).withNano(0).toString()
        val draft = FoodDraft(petId = petId, foodType = foodType, name = name, amount = amount, unit = unit, fedAt = fedAt, note = note)
        val errors = draft.validate()
        if (errors.isNotEmpty()) {
            // Only the first validation message is shown.
            quickError = errors.values.first()
            return
        }
        quickSaving = true
        quickError = ""
        scope.launch {
            try {
                permissions()
                if (!canWrite) throw ApiFailure(403, "当前为只读成员，无法保存饮食记录")
                api.createFoodRecord(draft)
                message = "饮食记录已保存"
                quickPetId = null
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // This form is only offered after a successful completion, so the message states
                // that the check-in itself stands.
                quickError = "饮食记录未保存；喂食打卡已完成"
            } finally {
                quickSaving = false
            }
        }
    }

    // Rolls "today" over and reloads at each local midnight.
    private fun scheduleMidnightRefresh() {
        midnightJob?.cancel()
        midnightJob = scope.launch {
            while (true) {
                val now = ZonedDateTime.now(reminderZone)
                val nextMidnight = now.toLocalDate().plusDays(1).atStartOfDay(reminderZone)
                // The delay is recomputed each pass; at 23:59:30 it is 30000 ms, and the floor of
                // 1 ms keeps the loop from spinning with a zero delay.
                delay(Duration.between(now, nextMidnight).toMillis().coerceAtLeast(1))
                today = LocalDate.now(reminderZone)
                // Supersedes any load still running.
                reload()
            }
        }
    }

    // ApiFailure messages are shown as they are, or as an empty string if null; any other
    // exception shows the fallback text.
    private fun readable(error: Exception, fallback: String) =
        if (error is ApiFailure) error.message ?: "" else fallback
}
