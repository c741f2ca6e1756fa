package com.talnolin.app.data

import android.content.Context
import android.net.Uri
import com.talnolin.app.auth.FusionAuthBackend
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.concurrent.withLock
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class TalnoLinApi(
    private val appContext: Context,
    internal val base: String = BuildConfig.API_BASE_URL
) : FusionAuthBackend {
    private val lock = Mutex()

    // Token and cookie are shared by every TalnoLinApi instance.
    private companion object {
        @Volatile var sharedToken: String? = null
        @Volatile var sharedCookie: String = ""

        // Runs [block] while holding the process-wide refresh lock.
        private inline fun <T> withRefreshGate(block: () -> T): T {
            refreshGate.withLock {
                return block()
            }
        }
    }

    // Uploads an avatar image as multipart/form-data on [Dispatchers.IO] and returns the
    // stored URL.
    private suspend fun uploadAvatar(uri: Uri, relatedType: String): String = withContext(Dispatchers.IO) {
        // The image is read before taking the mutex, so slow file work does not block other
        // callers.
        val bytes = AvatarImages.readPrepared(appContext, uri)
        lock.withLock {
            // Random boundary and file name per upload. The body is built once, so every run of
            // the withRefresh block sends identical bytes.
            val boundary = "TalnoLin-${UUID.randomUUID()}"
            val fileName = "avatar-${UUID.randomUUID()}.jpg"
            val body = ByteArrayOutputStream().apply {
                write("--$boundary\r\nContent-Disposition: form-data; name=\"relatedType\"\r\n\r\n$relatedType\r\n".toByteArray(Charsets.UTF_8))
                write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray(Charsets.UTF_8))
                write(bytes)
                write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            }.toByteArray()
            withRefresh {
                val connection = URL("$base/api/v1/uploads").openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    // Redirects are not followed. A 3xx reply goes through the same status and
                    // JSON checks below.
                    connection.instanceFollowRedirects = false
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 20_000
                    connection.setRequestProperty("Accept", "application/json")
                    // The token and cookie are read inside the block, so each run of it uses the
                    // current shared values.
                    connection.setRequestProperty("Authorization", "Bearer $sharedToken")
                    if (sharedCookie.isNotEmpty()) {
                        connection.setRequestProperty("Cookie", sharedCookie)
                    }
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body) }
                    val statusCode = connection.responseCode
                    // errorStream can be null; then raw is null and is parsed as an empty string.
                    val raw = when {
                        statusCode < 400 -> connection.inputStream
                        else -> connection.errorStream
                    }?.bufferedReader()?.use { reader -> reader.readText() }
                    // An empty or non-JSON body becomes an ApiFailure that keeps the HTTP status.
                    val json = runCatching { JSONObject(raw.orEmpty()) }.getOrElse {
                        throw ApiFailure(statusCode, "服务暂时无法响应，请稍后重试")
                    }
                    // A 2xx reply still fails unless code is 0. A missing code reads as -1 and
                    // fails too.
                    if (statusCode >= 400 || json.optInt("code", -1) != 0) {
                        val errors = json.optJSONArray("errors")
                        throw ApiFailure(
                            statusCode,
                            if (errors != null && errors.length() > 0) {
                                errors.optString(0)
                            } else {
                                json.optString("message", "头像上传失败")
                            }
                        )
                    }
                    // This runs only after the checks pass. The status-line entry has a null key,
                    // which the nullable equals skips. Only the first cookie's name=value part is
                    // kept, for all instances.
                    connection.headerFields.entries
                        .firstOrNull { header -> header.key.equals("Set-Cookie", true) }
                        ?.value
                        ?.firstOrNull()
                        ?.substringBefore(';')
                        ?.let { cookie -> sharedCookie = cookie }
                    // A missing data or url throws JSONException after the cookie is already
                    // stored.
                    json.getJSONObject("data").getString("url")
                } finally {
                    connection.disconnect()
                }
            }
        }
    }

    suspend fun completeReminder(id: String): Any? =
        authenticated("/reminders/$id/complete", "POST")

    suspend fun reminders(filter: String, petId: String = "", date: String = "", page: Int = 1): ReminderPage {
        // An unknown filter falls back to scope=all.
        val status = when (filter) {
            "pending" -> "status=PENDING"
            "completed" -> "status=COMPLETED"
            "today", "upcoming" -> "scope=$filter"
            else -> "scope=all"
        }
        // For example, page 2 with a pet gives "status=PENDING&page=2&pageSize=20&petId=...".
        // Blank petId or date is left out.
        val query = buildList {
            add(status)
            add("page=$page")
            add("pageSize=20")
            if (!petId.isBlank()) add("petId=${Uri.encode(petId)}")
            if (!date.isBlank()) add("date=${Uri.encode(date)}")
        }.joinToString("&")
        val json = authenticated("/reminders?$query") as JSONObject
        val array = json.getJSONArray("items")
        return ReminderPage(
            items = List(array.length()) { index -> Reminder.fromJson(array.getJSONObject(index)) },
            total = json.getInt("total"),
            hasMore = json.getBoolean("hasMore")
        )
    }

    // Collects every page of pending reminders; an empty page that still reports more
    // pages fails instead of returning a partial list.
    suspend fun upcomingReminders(): List<Reminder> {
        val items = mutableListOf<Reminder>()
        var page = 1
        do {
            val response = reminders("pending", "", "", page)
            items += response.items
            page += 1
            check(response.items.isNotEmpty() || !response.hasMore) {
                "待提醒分页不完整，请重试"
            }
        } while (response.hasMore)
        return items
    }

    suspend fun saveReminder(draft: ReminderDraft): Reminder {
        // A null id creates with POST; otherwise PATCH updates that id.
        val path = if (draft.id == null) "/reminders" else "/reminders/${draft.id}"
        val method = if (draft.id == null) "POST" else "PATCH"
        return Reminder.fromJson(authenticated(path, method, draft.payload()) as JSONObject)
    }

}
