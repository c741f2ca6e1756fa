// Stands in for the backend's pet archive: pets with their detail overview and timeline,
// transfer to another user's family and return home, weights, health records, and the uploads
// (multipart images kept in memory and served back at /api/v1/uploads/<id>).
package com.talnolin.stubs

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.Period
import org.json.JSONArray
import org.json.JSONObject

internal class Pet(val id: String, var familyId: String, val creatorId: String) {
    var name = ""
    var species = "CAT"
    var gender = "UNKNOWN"
    var breed = ""
    var birthday: LocalDate? = null
    var adoptionDate: LocalDate? = null
    var weight: BigDecimal? = null
    var avatar = ""
    var color = ""
    var sterilized = false
    var microchipNo = ""
    var allergens = ""
    var description = ""
    /** The family a transferred pet can return to. */
    var homeFamilyId: String? = null

    fun ageText(): String {
        val age = Period.between(birthday ?: return "", today())
        return when {
            age.years > 0 -> "${age.years}岁" + if (age.months > 0) "${age.months}个月" else ""
            age.months > 0 -> "${age.months}个月"
            else -> "不到1个月"
        }
    }

    fun json(server: BackendServer, viewer: User): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("species", species)
        .put("gender", gender)
        .put("breed", breed)
        .put("birthday", birthday?.toString() ?: JSONObject.NULL)
        .put("adoptionDate", adoptionDate?.toString() ?: JSONObject.NULL)
        .put("weight", weight ?: JSONObject.NULL)
        .put("avatar", avatar)
        .put("color", color)
        .put("sterilized", sterilized)
        .put("microchipNo", microchipNo)
        .put("allergens", allergens)
        .put("description", description)
        .put("ageText", ageText())
        .put("familyId", familyId)
        .put("isCreator", creatorId == viewer.id)
        .put("canReturnHome", homeFamilyId != null && server.families.containsKey(homeFamilyId))
}

internal class Weight(val id: String, val petId: String, var weight: BigDecimal, var note: String) {
    val recordedAt: OffsetDateTime = now()

    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("petId", petId)
        .put("weight", weight)
        .put("recordedAt", recordedAt.iso())
        .put("note", note)
}

internal class HealthRecord(val id: String, val petId: String, val creatorId: String) {
    var type = "GENERAL"
    var title = ""
    var recordDate: OffsetDateTime = now()
    var description = ""
    var hospital = ""
    var details = JSONObject()
    var nextDueAt: OffsetDateTime? = null
    var attachmentIds = listOf<String>()
    val createdAt: OffsetDateTime = now()
}

internal class Upload(
    val id: String,
    val familyId: String,
    val relatedType: String,
    val petId: String?,
    var note: String?,
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
) {
    val createdAt: OffsetDateTime = now()
    val url get() = "/api/v1/uploads/$id"

    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("fileName", fileName)
        .put("url", url)
        .put("mimeType", mimeType)
        .put("note", note ?: JSONObject.NULL)
        .put("relatedType", relatedType)
        .put("size", bytes.size)
}

private val speciesValues = setOf("CAT", "DOG", "OTHER")
private val genderValues = setOf("MALE", "FEMALE", "UNKNOWN")
private val healthTypes = setOf("VACCINE", "DEWORMING", "MEDICATION", "EXAMINATION", "ILLNESS", "SURGERY", "GENERAL")
private val uploadTypes = setOf("pet_avatar", "user_avatar", "health_record")

internal fun BackendServer.pet(call: Call, id: String): Pet =
    pets[id]?.takeIf { it.familyId == family(call).id } ?: missing("宠物不存在或已被删除")

/** The pet a record names, which must live in the caller's family. */
internal fun BackendServer.petIn(family: Family, id: String?): Pet? =
    id?.let { pets[it]?.takeIf { pet -> pet.familyId == family.id } ?: fail(400, 40302, "宠物不存在或不在当前家庭") }

private fun JSONObject.dateOrNull(name: String): LocalDate? = textOrNull(name)?.let {
    val date = runCatching { LocalDate.parse(it) }.getOrElse { invalid("请输入有效日期，如2023-05-01") }
    if (date.isAfter(today())) invalid("日期不能晚于今天")
    date
}

private fun limit(value: String, max: Int, label: String): String =
    value.also { if (it.length > max) invalid("${label}最多${max}个字符") }

// Applies the keys present, so PATCH {allergens} changes only the allergens.
private fun Pet.apply(body: JSONObject) {
    if (body.has("name")) name = limit(body.required("name", "请填写宠物名字"), 50, "名字")
    if (body.has("species")) species = body.text("species").takeIf { it in speciesValues } ?: invalid("请选择宠物种类")
    if (body.has("gender")) gender = body.text("gender").takeIf { it in genderValues } ?: invalid("请选择性别")
    if (body.has("breed")) breed = limit(body.text("breed"), 100, "品种")
    if (body.has("birthday")) birthday = body.dateOrNull("birthday")
    if (body.has("adoptionDate")) adoptionDate = body.dateOrNull("adoptionDate")
    if (body.has("weight")) weight = body.decimalOrNull("weight")?.also {
        if (it < BigDecimal("0.01") || it > BigDecimal("99.99")) invalid("体重为0.01～99.99 kg，最多两位小数")
    }
    if (body.has("avatar")) avatar = body.text("avatar")
    if (body.has("color")) color = limit(body.text("color"), 50, "毛色")
    if (body.has("sterilized")) sterilized = body.optBoolean("sterilized")
    if (body.has("microchipNo")) microchipNo = limit(body.text("microchipNo"), 50, "芯片号")
    if (body.has("allergens")) allergens = limit(body.text("allergens"), 1000, "过敏信息")
    if (body.has("description")) description = limit(body.text("description"), 2000, "简介")
}

private fun HealthRecord.apply(body: JSONObject) {
    type = body.text("type").takeIf { it in healthTypes } ?: invalid("请选择记录类型")
    title = body.required("title", "标题为1～150个字符").also { if (it.length > 150) invalid("标题为1～150个字符") }
    recordDate = body.timeOrNull("recordDate") ?: invalid("请填写记录日期")
    if (recordDate.day().isAfter(today())) invalid("记录日期不能晚于今天")
    hospital = limit(body.text("hospital"), 150, "医院")
    description = limit(body.text("description"), 5000, "描述")
    details = body.optJSONObject("details") ?: JSONObject()
    nextDueAt = body.timeOrNull("nextDueAt")
    if (nextDueAt?.day()?.isBefore(recordDate.day()) == true) invalid("提醒日期须有效且不早于记录日期")
}

internal fun BackendServer.healthJson(record: HealthRecord): JSONObject {
    val creator = users[record.creatorId]
    return JSONObject()
        .put("id", record.id)
        .put("petId", record.petId)
        .put("petName", pets[record.petId]?.name.orEmpty())
        .put("type", record.type)
        .put("title", record.title)
        .put("recordDate", record.recordDate.iso())
        .put("description", record.description)
        .put("hospital", record.hospital)
        .put("details", record.details)
        .put("nextDueAt", record.nextDueAt?.iso() ?: JSONObject.NULL)
        .put("creator", JSONObject().put("id", record.creatorId).put("nickname", creator?.nickname.orEmpty()))
        .put("attachments", JSONArray(record.attachmentIds.mapNotNull { uploads[it]?.json() }))
        .put("createdAt", record.createdAt.iso())
}

private fun BackendServer.health(call: Call): HealthRecord =
    healthRecords[call.param("id")]?.takeIf { pets[it.petId]?.familyId == family(call).id } ?: missing("健康记录不存在或已被删除")

private fun BackendServer.weight(call: Call): Weight =
    weights[call.param("id")]?.takeIf { pets[it.petId]?.familyId == family(call).id } ?: missing("体重记录不存在或已被删除")

// A health record with a next due date keeps one pending reminder for it, which the app's
// calendar recognises by its source and leaves to the record's own event.
private fun BackendServer.syncDueReminder(record: HealthRecord, family: Family, user: User) {
    val existing = reminders.values.firstOrNull { it.sourceType == "health_record" && it.sourceId == record.id && it.status == "PENDING" }
    val due = record.nextDueAt
    if (due == null) {
        existing?.let { reminders.remove(it.id) }
        return
    }
    val reminder = existing ?: Reminder(newId("r"), family.id, user.id).also {
        it.sourceType = "health_record"
        it.sourceId = record.id
        reminders[it.id] = it
    }
    reminder.title = record.title
    reminder.type = if (record.type in setOf("VACCINE", "DEWORMING")) record.type else "RECHECK"
    reminder.petId = record.petId
    reminder.dueAt = due
}

private fun BackendServer.checkAttachments(ids: List<String>, family: Family) {
    if (ids.size > 6) invalid("最多添加6张图片")
    if (ids.any { id -> uploads[id]?.let { it.familyId == family.id && it.relatedType == "health_record" } != true }) invalid("附件不存在或已被删除")
}

private fun BackendServer.overviewDue(petId: String, type: String): JSONObject? =
    healthRecords.values.filter { it.petId == petId && it.type == type && it.nextDueAt != null }
        .maxByOrNull { it.recordDate }
        ?.let { JSONObject().put("title", it.title).put("dueAt", it.nextDueAt!!.iso()).put("isOverdue", it.nextDueAt!!.isBefore(now())) }

private fun BackendServer.timeline(pet: Pet, viewer: User): JSONObject {
    val petWeights = weights.values.filter { it.petId == pet.id }.sortedBy { it.recordedAt }
    val records = healthRecords.values.filter { it.petId == pet.id }
    val tasks = careTasks.values.filter { it.petId == pet.id }
    val events = mutableListOf<Pair<OffsetDateTime, JSONObject>>()
    petWeights.forEach {
        events += it.recordedAt to JSONObject().put("id", it.id).put("kind", "WEIGHT").put("occurredAt", it.recordedAt.iso())
            .put("title", "体重记录").put("subtitle", "${it.weight.stripTrailingZeros().toPlainString()} kg")
            .put("data", JSONObject().put("weight", it.weight).put("note", it.note))
    }
    var photoCount = 0
    records.forEach { record ->
        val photos = record.attachmentIds.mapNotNull { uploads[it] }.filter { it.mimeType.startsWith("image/") }
        photoCount += photos.size
        events += record.recordDate to JSONObject().put("id", record.id).put("kind", "HEALTH").put("occurredAt", record.recordDate.iso())
            .put("title", record.title).put("subtitle", record.hospital)
            .put("data", JSONObject().put("type", record.type).put("description", record.description).put("hospital", record.hospital)
                .put("photos", JSONArray(photos.map { JSONObject().put("id", it.id).put("url", it.url).put("fileName", it.fileName).put("note", it.note ?: "") })))
    }
    tasks.forEach { task ->
        val at = task.completedAt ?: task.dueAt ?: task.createdAt
        events += at to JSONObject().put("id", task.id).put("kind", "CARE_TASK").put("occurredAt", at.iso())
            .put("title", task.title).put("subtitle", task.status)
            .put("data", JSONObject().put("description", task.description.orEmpty()))
    }
    val first = petWeights.firstOrNull()?.weight
    val latest = petWeights.lastOrNull()?.weight
    val summary = JSONObject()
        .put("ageText", pet.ageText())
        .put("latestWeight", latest ?: JSONObject.NULL)
        .put("firstWeight", first ?: JSONObject.NULL)
        .put("weightChange", if (first != null && latest != null) latest - first else JSONObject.NULL)
        .put("weightCount", petWeights.size)
        .put("healthRecordCount", records.size)
        .put("photoCount", photoCount)
        .put("careTaskCount", tasks.size)
    return JSONObject()
        .put("pet", pet.json(this, viewer))
        .put("summary", summary)
        .put("events", JSONArray(events.sortedByDescending { it.first }.map { it.second }))
}

private class Part(val fileName: String?, val contentType: String, val bytes: ByteArray)

private fun ByteArray.find(needle: ByteArray, from: Int): Int {
    outer@ for (i in from..size - needle.size) {
        for (j in needle.indices) if (this[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}

private fun multipart(call: Call): Map<String, Part> {
    val boundary = call.header("Content-Type").substringAfter("boundary=", "").trim('"')
    if (boundary.isEmpty()) invalid("请使用multipart/form-data上传")
    val delimiter = "\r\n--$boundary".toByteArray()
    // A leading CRLF lets the first boundary match the same delimiter as the others.
    val data = "\r\n".toByteArray() + call.bytes
    val parts = HashMap<String, Part>()
    var at = data.find(delimiter, 0)
    while (at >= 0) {
        val start = at + delimiter.size
        if (data.size >= start + 2 && data[start] == '-'.code.toByte() && data[start + 1] == '-'.code.toByte()) break
        val next = data.find(delimiter, start)
        if (next < 0) break
        val part = data.copyOfRange(start + 2, next)
        val split = part.find("\r\n\r\n".toByteArray(), 0)
        if (split < 0) invalid("上传内容格式不正确")
        val headers = String(part, 0, split, Charsets.UTF_8)
        val name = Regex("""[; ]name="([^"]*)"""").find(headers)?.groupValues?.get(1).orEmpty()
        val fileName = Regex("""filename="([^"]*)"""").find(headers)?.groupValues?.get(1)
        val type = headers.lines().firstOrNull { it.startsWith("Content-Type:", ignoreCase = true) }?.substringAfter(':')?.trim() ?: "text/plain"
        parts[name] = Part(fileName, type, part.copyOfRange(split + 4, part.size))
        at = next
    }
    return parts
}

internal fun BackendServer.petRoutes() {
    route("GET", "/pets") { call ->
        val family = family(call)
        JSONArray(pets.values.filter { it.familyId == family.id }.map { it.json(this, call.user) })
    }

    route("POST", "/pets") { call ->
        val family = writableFamily(call)
        val pet = Pet(newId("p"), family.id, call.user.id)
        if (!call.body.has("name")) invalid("请填写宠物名字")
        pet.apply(call.body)
        pets[pet.id] = pet
        // A weight given at creation is the pet's first weigh-in, as the app's form says.
        pet.weight?.let { Weight(newId("w"), pet.id, it, "") }?.let { weights[it.id] = it }
        recordActivity(family, call.user, "PET", "CREATE", pet.id, pet.id, "添加了宠物 ${pet.name}")
        pet.json(this, call.user)
    }

    route("GET", "/pets/{id}") { call ->
        val pet = pet(call, call.param("id"))
        val records = healthRecords.values.filter { it.petId == pet.id }
        // Of weigh-ins recorded in one second, the one recorded last is the latest.
        val overview = JSONObject()
            .put("latestWeight", weights.values.filter { it.petId == pet.id }.sortedBy { it.recordedAt }.lastOrNull()
                ?.let { JSONObject().put("weight", it.weight).put("recordedAt", it.recordedAt.iso()) } ?: JSONObject.NULL)
            .put("nextVaccine", overviewDue(pet.id, "VACCINE") ?: JSONObject.NULL)
            .put("nextDeworming", overviewDue(pet.id, "DEWORMING") ?: JSONObject.NULL)
            .put("lastHealthRecord", records.maxByOrNull { it.recordDate }
                ?.let { JSONObject().put("title", it.title).put("recordDate", it.recordDate.iso()).put("hospital", it.hospital) } ?: JSONObject.NULL)
            .put("counts", JSONObject()
                .put("healthRecords", records.size)
                .put("pendingReminders", reminders.values.count { it.petId == pet.id && it.status == "PENDING" }))
        JSONObject().put("pet", pet.json(this, call.user)).put("overview", overview)
    }

    route("PATCH", "/pets/{id}") { call ->
        val family = writableFamily(call)
        val pet = pet(call, call.param("id"))
        pet.apply(call.body)
        recordActivity(family, call.user, "PET", "UPDATE", pet.id, pet.id, "更新了 ${pet.name} 的档案")
        pet.json(this, call.user)
    }

    route("DELETE", "/pets/{id}") { call ->
        val family = writableFamily(call)
        val pet = pet(call, call.param("id"))
        pets.remove(pet.id)
        // The pet's own records go with it; shared ones only lose the link.
        weights.values.removeIf { it.petId == pet.id }
        healthRecords.values.removeIf { it.petId == pet.id }
        reminders.values.removeIf { it.petId == pet.id }
        foodRecords.values.removeIf { it.petId == pet.id }
        careTasks.values.filter { it.petId == pet.id }.forEach { it.petId = null }
        financeRecords.values.filter { it.petId == pet.id }.forEach { it.petId = null }
        recordActivity(family, call.user, "PET", "DELETE", pet.id, null, "删除了宠物 ${pet.name}")
        null
    }

    route("GET", "/pets/{id}/timeline") { call -> timeline(pet(call, call.param("id")), call.user) }

    route("POST", "/pets/{id}/transfer-preview") { call ->
        val pet = pet(call, call.param("id"))
        val recipient = users.values.firstOrNull { it.phone == call.body.text("phone") } ?: missing("未找到该手机号对应的用户")
        if (recipient == call.user) invalid("不能转给自己")
        JSONObject()
            .put("pet", pet.json(this, call.user))
            .put("recipient", JSONObject().put("id", recipient.id).put("nickname", recipient.nickname).put("avatar", recipient.avatar))
            .put("families", JSONArray(familiesOf(recipient).map { JSONObject().put("id", it.id).put("name", it.name) }))
    }

    route("POST", "/pets/{id}/transfer") { call ->
        val family = writableFamily(call)
        val pet = pet(call, call.param("id"))
        if (pet.creatorId != call.user.id && family.role(call.user.id) != "OWNER") fail(403, 40300, "只有宠物的创建者或家庭主人可以转移宠物")
        val recipient = users.values.firstOrNull { it.phone == call.body.text("phone") } ?: missing("未找到该手机号对应的用户")
        if (recipient == call.user) invalid("不能转给自己")
        val target = call.body.textOrNull("familyId")?.let { id -> families[id]?.takeIf { it.has(recipient.id) } ?: invalid("对方不在该家庭") }
            ?: currentFamily(recipient)
        if (target == family) invalid("宠物已在该家庭")
        pet.homeFamilyId = pet.homeFamilyId ?: family.id
        pet.familyId = target.id
        recordActivity(family, call.user, "PET", "TRANSFER_OUT", pet.id, pet.id, "把 ${pet.name} 交给了 ${recipient.nickname}")
        recordActivity(target, call.user, "PET", "TRANSFER_IN", pet.id, pet.id, "${pet.name} 来到了这个家")
        notify(recipient.id, "PET_TRANSFERRED", "收到一只宠物", "${call.user.nickname} 把 ${pet.name} 交给了你", "pet", pet.id, target.id)
        null
    }

    route("POST", "/pets/{id}/return-home") { call ->
        val family = writableFamily(call)
        val pet = pet(call, call.param("id"))
        val home = pet.homeFamilyId?.let { families[it] } ?: invalid("这只宠物没有可回的家")
        pet.familyId = home.id
        pet.homeFamilyId = null
        recordActivity(family, call.user, "PET", "RETURN_HOME", pet.id, null, "${pet.name} 回到了原来的家")
        recordActivity(home, call.user, "PET", "RETURN_HOME", pet.id, pet.id, "${pet.name} 回家了")
        home.members.filter { it.role == "OWNER" || it.userId == pet.creatorId }.map { it.userId }.distinct().forEach {
            notify(it, "PET_RETURNED", "宠物已回家", "${pet.name} 回到了 ${home.name}", "pet", pet.id, home.id)
        }
        null
    }

    route("GET", "/pets/{id}/weights") { call ->
        val pet = pet(call, call.param("id"))
        JSONArray(weights.values.filter { it.petId == pet.id }.sortedByDescending { it.recordedAt }.map { it.json() })
    }

    route("POST", "/pets/{id}/weights") { call ->
        val family = writableFamily(call)
        val pet = pet(call, call.param("id"))
        val value = call.body.decimalOrNull("weight")?.takeIf { it > BigDecimal.ZERO && it <= BigDecimal(200) } ?: invalid("请输入有效体重")
        val weight = Weight(newId("w"), pet.id, value, limit(call.body.text("note"), 200, "备注"))
        weights[weight.id] = weight
        recordActivity(family, call.user, "WEIGHT", "CREATE", weight.id, pet.id, "记录了 ${pet.name} 的体重")
        weight.json()
    }

    route("GET", "/weights/{id}") { call -> weight(call).json() }

    route("PATCH", "/weights/{id}") { call ->
        val family = writableFamily(call)
        val weight = weight(call)
        weight.weight = call.body.decimalOrNull("weight")?.takeIf { it > BigDecimal.ZERO && it <= BigDecimal(200) } ?: invalid("请输入有效体重")
        weight.note = limit(call.body.text("note"), 200, "备注")
        recordActivity(family, call.user, "WEIGHT", "UPDATE", weight.id, weight.petId, "修改了体重记录")
        weight.json()
    }

    route("DELETE", "/weights/{id}") { call ->
        val family = writableFamily(call)
        val weight = weight(call)
        weights.remove(weight.id)
        recordActivity(family, call.user, "WEIGHT", "DELETE", weight.id, weight.petId, "删除了体重记录")
        null
    }

    route("GET", "/pets/{id}/health-records") { call ->
        val pet = pet(call, call.param("id"))
        val type = call.query["type"].orEmpty()
        // Newest first; of two on the same date, the later saved comes first.
        val records = healthRecords.values.reversed().filter { it.petId == pet.id && (type.isEmpty() || it.type == type) }
            .sortedByDescending { it.recordDate }
        call.paged(records, call.pageSize(20)) { healthJson(it) }
    }

    route("POST", "/pets/{id}/health-records") { call ->
        val family = writableFamily(call)
        val pet = pet(call, call.param("id"))
        val record = HealthRecord(newId("h"), pet.id, call.user.id)
        record.apply(call.body)
        record.attachmentIds = call.body.optJSONArray("attachmentIds").strings().distinct().also { checkAttachments(it, family) }
        healthRecords[record.id] = record
        syncDueReminder(record, family, call.user)
        recordActivity(family, call.user, "HEALTH_RECORD", "CREATE", record.id, pet.id, "为 ${pet.name} 添加了健康记录：${record.title}")
        healthJson(record)
    }

    route("GET", "/health-records/{id}") { call -> healthJson(health(call)) }

    route("PATCH", "/health-records/{id}") { call ->
        val family = writableFamily(call)
        val record = health(call)
        record.apply(call.body)
        // A missing list keeps the attachments; a present one replaces them.
        if (call.body.has("attachmentIds")) {
            record.attachmentIds = call.body.optJSONArray("attachmentIds").strings().distinct().also { checkAttachments(it, family) }
        }
        syncDueReminder(record, family, call.user)
        recordActivity(family, call.user, "HEALTH_RECORD", "UPDATE", record.id, record.petId, "修改了健康记录：${record.title}")
        healthJson(record)
    }

    route("DELETE", "/health-records/{id}") { call ->
        val family = writableFamily(call)
        val record = health(call)
        healthRecords.remove(record.id)
        reminders.values.removeIf { it.sourceType == "health_record" && it.sourceId == record.id && it.status == "PENDING" }
        recordActivity(family, call.user, "HEALTH_RECORD", "DELETE", record.id, record.petId, "删除了健康记录：${record.title}")
        null
    }

    route("POST", "/uploads") { call ->
        val family = family(call)
        val parts = multipart(call)
        val relatedType = parts["relatedType"]?.bytes?.toString(Charsets.UTF_8).orEmpty()
        if (relatedType !in uploadTypes) invalid("不支持的上传类型")
        if (relatedType != "user_avatar") writableFamily(call)
        val petId = parts["petId"]?.bytes?.toString(Charsets.UTF_8)?.takeIf { it.isNotBlank() }
        if (relatedType == "health_record") petIn(family, petId ?: invalid("请选择宠物"))
        val file = parts["file"] ?: invalid("请选择要上传的图片")
        if (!file.contentType.startsWith("image/")) invalid("只能上传图片")
        if (file.bytes.isEmpty() || file.bytes.size > 10 * 1024 * 1024) invalid("图片大小须在10MB以内")
        val note = parts["note"]?.bytes?.toString(Charsets.UTF_8)?.take(255)
        val upload = Upload(newId("up"), family.id, relatedType, petId, note, file.fileName ?: "upload", file.contentType, file.bytes)
        uploads[upload.id] = upload
        upload.json()
    }

    route("GET", "/uploads/{id}") { call ->
        val upload = uploads[call.param("id")] ?: missing("文件不存在或已被删除")
        RawReply(upload.mimeType, upload.bytes)
    }

    route("PATCH", "/uploads/{id}") { call ->
        val upload = uploads[call.param("id")]?.takeIf { it.familyId == writableFamily(call).id } ?: missing("文件不存在或已被删除")
        upload.note = limit(call.body.text("note"), 255, "备注").ifEmpty { null }
        upload.json()
    }

    route("GET", "/uploads/storage") { call ->
        val mine = uploads.values.filter { it.familyId == family(call).id }
        JSONObject()
            .put("totalCount", mine.size)
            .put("totalBytes", mine.sumOf { it.bytes.size.toLong() })
            .put("byType", JSONArray(mine.groupBy { it.relatedType }.map { (type, items) ->
                JSONObject().put("type", type).put("count", items.size).put("bytes", items.sumOf { it.bytes.size.toLong() })
            }))
    }

    route("POST", "/uploads/storage/cleanup") { call ->
        val family = writableFamily(call)
        val used = healthRecords.values.flatMap { it.attachmentIds }.toSet() +
            (pets.values.map { it.avatar } + users.values.map { it.avatar }).map { it.substringAfterLast('/') }
        // Files picked a moment ago may still be on their way into a record, so only older ones go.
        val stale = uploads.values.filter { it.familyId == family.id && it.id !in used && it.createdAt.isBefore(now().minusHours(1)) }
        stale.forEach { uploads.remove(it.id) }
        JSONObject().put("removedCount", stale.size).put("removedBytes", stale.sumOf { it.bytes.size.toLong() })
    }
}
