// Stands in for the backend's daily care: reminders (with repeat rules whose completion creates
// the next occurrence), care tasks (due times given as Asia/Shanghai local "YYYY-MM-DD HH:mm")
// and food records.
package com.talnolin.stubs

import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import org.json.JSONArray
import org.json.JSONObject

internal class Reminder(val id: String, val familyId: String, val creatorId: String) {
    var title = ""
    var type = "CUSTOM"
    var petId: String? = null
    var dueAt: OffsetDateTime = now()
    var repeatFreq = "NONE"
    var repeatInterval = 1
    var reminderDays = 3
    var notifyEnabled = true
    var repeatUntil: LocalDate? = null
    var repeatWeekdays = listOf<Int>()
    var status = "PENDING"
    var completedAt: OffsetDateTime? = null
    var completedBy: String? = null
    var sourceType: String? = null
    var sourceId: String? = null
    /** The occurrence its completion created, dropped again by a reopen. */
    var nextId: String? = null
}

internal class CareTask(val id: String, val familyId: String, val creatorId: String) {
    var title = ""
    var description: String? = null
    var petId: String? = null
    var assigneeId: String? = null
    var dueAt: OffsetDateTime? = null
    var status = "PENDING"
    var completedAt: OffsetDateTime? = null
    val createdAt: OffsetDateTime = now()
}

internal class FoodRecord(val id: String, val familyId: String, val creatorId: String) {
    var petId = ""
    var foodType = "MAIN"
    var name: String? = null
    var amount: BigDecimal? = null
    var unit: String? = null
    var note: String? = null
    var fedAt: OffsetDateTime = now()
    val createdAt: OffsetDateTime = now()
}

private val reminderTypes = setOf("VACCINE", "DEWORMING", "RECHECK", "BATH", "NAIL", "CLEANING", "FEEDING", "DRINK", "GROOMING", "BIRTHDAY", "CUSTOM")
private val repeatValues = setOf("NONE", "DAILY", "WEEKLY", "MONTHLY", "YEARLY")
private val foodTypes = setOf("MAIN", "CANNED", "SNACK", "SUPPLEMENT", "OTHER")
private val foodUnits = setOf("g", "can", "piece", "serving", "bowl")
private val localMinute = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

private fun BackendServer.person(id: String?): Any =
    id?.let { users[it] }?.let { JSONObject().put("id", it.id).put("nickname", it.nickname) } ?: JSONObject.NULL

internal fun BackendServer.reminderJson(reminder: Reminder): JSONObject = JSONObject()
    .put("id", reminder.id)
    .put("title", reminder.title)
    .put("type", reminder.type)
    .put("petId", reminder.petId ?: JSONObject.NULL)
    .put("petName", reminder.petId?.let { pets[it]?.name } ?: JSONObject.NULL)
    .put("dueAt", reminder.dueAt.iso())
    .put("repeatFreq", reminder.repeatFreq)
    .put("repeatInterval", reminder.repeatInterval)
    .put("reminderDays", reminder.reminderDays)
    .put("notifyEnabled", reminder.notifyEnabled)
    .put("status", reminder.status)
    .put("completedAt", reminder.completedAt?.iso() ?: JSONObject.NULL)
    .put("completedBy", person(reminder.completedBy))
    .put("sourceType", reminder.sourceType ?: JSONObject.NULL)
    .put("sourceId", reminder.sourceId ?: JSONObject.NULL)
    .put("repeatUntil", reminder.repeatUntil?.toString() ?: JSONObject.NULL)
    .put("repeatWeekdays", JSONArray(reminder.repeatWeekdays))
    .put("isOverdue", reminder.status == "PENDING" && reminder.dueAt.isBefore(now()))

private fun BackendServer.taskJson(task: CareTask): JSONObject = JSONObject()
    .put("id", task.id)
    .put("title", task.title)
    .put("description", task.description ?: JSONObject.NULL)
    .put("petId", task.petId ?: JSONObject.NULL)
    .put("petName", task.petId?.let { pets[it]?.name } ?: JSONObject.NULL)
    .put("assignee", person(task.assigneeId))
    .put("dueAt", task.dueAt?.iso() ?: JSONObject.NULL)
    .put("status", task.status)
    .put("isOverdue", task.status == "PENDING" && task.dueAt?.isBefore(now()) == true)
    .put("completedAt", task.completedAt?.iso() ?: JSONObject.NULL)
    .put("creator", person(task.creatorId))
    .put("createdAt", task.createdAt.iso())

private fun BackendServer.foodJson(record: FoodRecord): JSONObject = JSONObject()
    .put("id", record.id)
    .put("petId", record.petId)
    .put("petName", pets[record.petId]?.name.orEmpty())
    .put("foodType", record.foodType)
    .put("name", record.name ?: JSONObject.NULL)
    .put("amount", record.amount ?: JSONObject.NULL)
    .put("unit", record.unit ?: JSONObject.NULL)
    .put("note", record.note ?: JSONObject.NULL)
    .put("fedAt", record.fedAt.iso())
    .put("creator", person(record.creatorId))
    .put("createdAt", record.createdAt.iso())

// The codes 40000, 40001 and 40302 tell the app a reminder was definitely not created.
private fun BackendServer.applyReminder(reminder: Reminder, body: JSONObject, family: Family) {
    val title = body.required("title", "请填写1～150个字符的标题")
    if (title.length > 150) invalid("请填写1～150个字符的标题")
    val type = body.text("type").takeIf { it in reminderTypes } ?: invalid("请选择提醒类型")
    val petId = petIn(family, body.textOrNull("petId"))?.id
    val dueAt = runCatching { body.timeOrNull("dueAt") }.getOrNull() ?: fail(400, 40001, "请选择有效的提醒时间")
    val repeat = body.text("repeatFreq").ifEmpty { "NONE" }
    if (repeat !in repeatValues) fail(400, 40001, "请选择重复规则")
    val interval = if (repeat == "NONE") 1 else body.optInt("repeatInterval", 1)
    if (interval !in 1..365) fail(400, 40001, "间隔须为1～365")
    val days = body.optInt("reminderDays", 3)
    if (days !in 0..30) invalid("提前天数须为0～30")
    val weekdays = if (repeat == "WEEKLY") body.optJSONArray("repeatWeekdays").strings().mapNotNull { it.toIntOrNull() }.filter { it in 1..7 }.distinct().sorted() else emptyList()
    if (repeat == "WEEKLY" && weekdays.isEmpty()) fail(400, 40001, "请至少选择一个提醒日")
    val until = if (repeat == "NONE") null else body.textOrNull("repeatUntil")?.let {
        runCatching { LocalDate.parse(it) }.getOrNull() ?: fail(400, 40001, "请输入有效截止日期")
    }
    if (until != null && !until.isAfter(dueAt.day())) fail(400, 40001, "截止日期必须晚于首次提醒日期")
    reminder.title = title
    reminder.type = type
    reminder.petId = petId
    reminder.dueAt = dueAt
    reminder.repeatFreq = repeat
    reminder.repeatInterval = interval
    reminder.reminderDays = days
    reminder.notifyEnabled = body.optBoolean("notifyEnabled", true)
    reminder.repeatWeekdays = weekdays
    reminder.repeatUntil = until
}

/** The next occurrence of a repeating reminder, or null once its repeat rule ends. */
private fun nextDue(reminder: Reminder): OffsetDateTime? {
    val due = reminder.dueAt.atZoneSameInstant(ZONE)
    val step = reminder.repeatInterval.toLong()
    val next = when (reminder.repeatFreq) {
        "DAILY" -> due.plusDays(step)
        "WEEKLY" -> {
            val weekday = due.dayOfWeek.value
            val days = reminder.repeatWeekdays.ifEmpty { listOf(weekday) }
            // Later days of the same week come first; after the week's last one the rule skips
            // to the first day of the week `interval` weeks on.
            days.firstOrNull { it > weekday }?.let { due.plusDays((it - weekday).toLong()) }
                ?: due.plusWeeks(step).with(ChronoField.DAY_OF_WEEK, days.first().toLong())
        }
        "MONTHLY" -> due.plusMonths(step)
        "YEARLY" -> due.plusYears(step)
        else -> return null
    }
    if (reminder.repeatUntil?.let { next.toLocalDate().isAfter(it) } == true) return null
    return next.toOffsetDateTime()
}

private fun BackendServer.reminder(call: Call): Reminder =
    reminders[call.param("id")]?.takeIf { it.familyId == family(call).id } ?: missing("提醒不存在或已被删除")

private fun BackendServer.task(call: Call): CareTask =
    careTasks[call.param("id")]?.takeIf { it.familyId == family(call).id } ?: missing("任务不存在或已被删除")

private fun BackendServer.food(call: Call): FoodRecord =
    foodRecords[call.param("id")]?.takeIf { it.familyId == family(call).id } ?: missing("饮食记录不存在或已被删除")

private fun BackendServer.applyTask(task: CareTask, body: JSONObject, family: Family) {
    val title = body.required("title", "请填写任务标题")
    if (title.length > 100) invalid("任务标题最多100个字符")
    val description = body.textOrNull("description")
    if ((description?.length ?: 0) > 1000) invalid("任务说明最多1000个字符")
    val assignee = body.textOrNull("assigneeId")
    if (assignee != null && !family.has(assignee)) invalid("负责人不是家庭成员")
    task.title = title
    task.description = description
    task.petId = petIn(family, body.textOrNull("petId"))?.id
    task.assigneeId = assignee
    // The app sends the local time without a zone: it is meant in Asia/Shanghai.
    task.dueAt = body.textOrNull("dueAt")?.let {
        runCatching { LocalDateTime.parse(it, localMinute).atZone(ZONE).toOffsetDateTime() }.getOrElse { invalid("请输入有效的截止时间") }
    }
}

private fun BackendServer.changeTask(call: Call, from: Set<String>, to: String, action: String): JSONObject {
    val family = writableFamily(call)
    val task = task(call)
    if (task.status !in from) fail(409, 40900, "任务状态已变化，请刷新")
    task.status = to
    task.completedAt = if (to == "COMPLETED") now() else null
    recordActivity(family, call.user, "CARE_TASK", action, task.id, task.petId, "任务：${task.title}")
    return taskJson(task)
}

private fun BackendServer.applyFood(record: FoodRecord, body: JSONObject, family: Family) {
    record.petId = petIn(family, body.textOrNull("petId") ?: invalid("请选择宠物"))!!.id
    record.foodType = body.text("foodType").takeIf { it in foodTypes } ?: invalid("请选择饮食类型")
    record.name = body.textOrNull("name")?.also { if (it.length > 120) invalid("食物名称不能超过120个字符") }
    record.amount = body.decimalOrNull("amount")?.also {
        if (it < BigDecimal.ZERO || it > BigDecimal("999999.99") || it.scale() > 2) invalid("份量须为0～999999.99，最多两位小数")
    }
    record.unit = body.textOrNull("unit")?.also { if (it !in foodUnits) invalid("请选择份量单位") }
    record.note = body.textOrNull("note")?.also { if (it.length > 500) invalid("备注不能超过500个字符") }
    record.fedAt = body.timeOrNull("fedAt") ?: invalid("请输入有效的进食时间")
    if (record.fedAt.isAfter(now().plusSeconds(60))) invalid("不能记录未来时间")
}

internal fun BackendServer.careRoutes() {
    route("GET", "/reminders") { call ->
        val petId = call.query["petId"].orEmpty()
        val mine = reminders.values.filter { it.familyId == family(call).id && (petId.isEmpty() || it.petId == petId) }
        val pending = mine.filter { it.status == "PENDING" }.sortedBy { it.dueAt }
        val items = when {
            call.query["status"] == "PENDING" -> pending
            call.query["status"] == "COMPLETED" -> mine.filter { it.status == "COMPLETED" }.sortedByDescending { it.completedAt }
            // Today's list keeps what is overdue until it is done.
            call.query["scope"] == "today" -> pending.filter { !it.dueAt.day().isAfter(today()) }
            call.query["scope"] == "upcoming" -> pending.filter { it.dueAt.day().isAfter(today()) }
            else -> {
                val date = call.date("date")
                mine.filter { date == null || it.dueAt.day() == date }.sortedBy { it.dueAt }
            }
        }
        call.paged(items, call.pageSize(20)) { reminderJson(it) }
    }

    route("GET", "/reminders/{id}") { call -> reminderJson(reminder(call)) }

    route("POST", "/reminders") { call ->
        val family = writableFamily(call)
        val reminder = Reminder(newId("r"), family.id, call.user.id)
        applyReminder(reminder, call.body, family)
        reminders[reminder.id] = reminder
        recordActivity(family, call.user, "REMINDER", "CREATE", reminder.id, reminder.petId, "添加了提醒：${reminder.title}")
        reminderJson(reminder)
    }

    route("PATCH", "/reminders/{id}") { call ->
        val family = writableFamily(call)
        val reminder = reminder(call)
        applyReminder(reminder, call.body, family)
        recordActivity(family, call.user, "REMINDER", "UPDATE", reminder.id, reminder.petId, "修改了提醒：${reminder.title}")
        reminderJson(reminder)
    }

    route("POST", "/reminders/{id}/complete") { call ->
        val family = writableFamily(call)
        val reminder = reminder(call)
        if (reminder.status != "PENDING") fail(409, 40900, "提醒已完成")
        reminder.status = "COMPLETED"
        reminder.completedAt = now()
        reminder.completedBy = call.user.id
        val next = nextDue(reminder)?.let { due ->
            Reminder(newId("r"), family.id, reminder.creatorId).also {
                it.title = reminder.title
                it.type = reminder.type
                it.petId = reminder.petId
                it.dueAt = due
                it.repeatFreq = reminder.repeatFreq
                it.repeatInterval = reminder.repeatInterval
                it.reminderDays = reminder.reminderDays
                it.notifyEnabled = reminder.notifyEnabled
                it.repeatUntil = reminder.repeatUntil
                it.repeatWeekdays = reminder.repeatWeekdays
                it.sourceType = reminder.sourceType
                it.sourceId = reminder.sourceId
                reminders[it.id] = it
                reminder.nextId = it.id
            }
        }
        recordActivity(family, call.user, "REMINDER", "COMPLETE", reminder.id, reminder.petId, "完成了提醒：${reminder.title}")
        JSONObject().put("reminder", reminderJson(reminder)).put("next", next?.let { reminderJson(it) } ?: JSONObject.NULL)
    }

    route("POST", "/reminders/{id}/reopen") { call ->
        val family = writableFamily(call)
        val reminder = reminder(call)
        if (reminder.status != "COMPLETED") fail(409, 40900, "提醒尚未完成")
        reminder.status = "PENDING"
        reminder.completedAt = null
        reminder.completedBy = null
        // The occurrence the completion created would otherwise be a second copy of this one.
        reminder.nextId?.let { reminders[it] }?.takeIf { it.status == "PENDING" }?.let { reminders.remove(it.id) }
        reminder.nextId = null
        recordActivity(family, call.user, "REMINDER", "REOPEN", reminder.id, reminder.petId, "重新打开了提醒：${reminder.title}")
        reminderJson(reminder)
    }

    route("DELETE", "/reminders/{id}") { call ->
        val family = writableFamily(call)
        val reminder = reminder(call)
        reminders.remove(reminder.id)
        recordActivity(family, call.user, "REMINDER", "DELETE", reminder.id, reminder.petId, "删除了提醒：${reminder.title}")
        null
    }

    route("GET", "/care/tasks") { call ->
        val status = call.query["status"].orEmpty()
        val petId = call.query["petId"].orEmpty()
        val items = careTasks.values.filter {
            it.familyId == family(call).id && (status.isEmpty() || it.status == status) && (petId.isEmpty() || it.petId == petId) &&
                (call.query["scope"] != "mine" || it.assigneeId == call.user.id)
        }.sortedWith(compareBy<CareTask>({ it.dueAt == null }, { it.dueAt }, { it.createdAt }))
        call.paged(items, call.pageSize(50)) { taskJson(it) }
    }

    route("GET", "/care/tasks/{id}") { call -> taskJson(task(call)) }

    route("POST", "/care/tasks") { call ->
        val family = writableFamily(call)
        val task = CareTask(newId("t"), family.id, call.user.id)
        applyTask(task, call.body, family)
        careTasks[task.id] = task
        recordActivity(family, call.user, "CARE_TASK", "CREATE", task.id, task.petId, "添加了任务：${task.title}")
        taskJson(task)
    }

    route("PATCH", "/care/tasks/{id}") { call ->
        val family = writableFamily(call)
        val task = task(call)
        applyTask(task, call.body, family)
        recordActivity(family, call.user, "CARE_TASK", "UPDATE", task.id, task.petId, "修改了任务：${task.title}")
        taskJson(task)
    }

    route("POST", "/care/tasks/{id}/complete") { call -> changeTask(call, setOf("PENDING"), "COMPLETED", "COMPLETE") }

    route("POST", "/care/tasks/{id}/reopen") { call -> changeTask(call, setOf("COMPLETED", "CANCELLED"), "PENDING", "REOPEN") }

    route("POST", "/care/tasks/{id}/cancel") { call -> changeTask(call, setOf("PENDING"), "CANCELLED", "CANCEL") }

    route("DELETE", "/care/tasks/{id}") { call ->
        val family = writableFamily(call)
        val task = task(call)
        careTasks.remove(task.id)
        recordActivity(family, call.user, "CARE_TASK", "DELETE", task.id, task.petId, "删除了任务：${task.title}")
        null
    }

    route("GET", "/food-records") { call ->
        val petId = call.query["petId"].orEmpty()
        val from = call.date("from")
        val to = call.date("to")
        val items = foodRecords.values.reversed().filter {
            it.familyId == family(call).id && (petId.isEmpty() || it.petId == petId) &&
                (from == null || !it.fedAt.day().isBefore(from)) && (to == null || !it.fedAt.day().isAfter(to))
        }.sortedByDescending { it.fedAt }
        call.paged(items, call.pageSize(50)) { foodJson(it) }
    }

    route("POST", "/food-records") { call ->
        val family = writableFamily(call)
        val record = FoodRecord(newId("d"), family.id, call.user.id)
        applyFood(record, call.body, family)
        foodRecords[record.id] = record
        recordActivity(family, call.user, "FOOD", "CREATE", record.id, record.petId, "记录了 ${pets[record.petId]?.name.orEmpty()} 的饮食")
        foodJson(record)
    }

    route("PATCH", "/food-records/{id}") { call ->
        val family = writableFamily(call)
        val record = food(call)
        applyFood(record, call.body, family)
        recordActivity(family, call.user, "FOOD", "UPDATE", record.id, record.petId, "修改了饮食记录")
        foodJson(record)
    }

    route("DELETE", "/food-records/{id}") { call ->
        val family = writableFamily(call)
        val record = food(call)
        foodRecords.remove(record.id)
        recordActivity(family, call.user, "FOOD", "DELETE", record.id, record.petId, "删除了饮食记录")
        null
    }
}
