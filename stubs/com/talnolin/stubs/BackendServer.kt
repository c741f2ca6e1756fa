// Stands in for the app's HTTP backend (the {base}/api/v1 JSON API of ../shared/endpoints.md),
// which can't be had here: one in-memory server on a free local port, started by tests and the
// start command. The routes live in the area files beside this one.
package com.talnolin.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/** Every local date and time of the app is meant in this zone. */
internal val ZONE: ZoneId = ZoneId.of("Asia/Shanghai")

internal fun now(): OffsetDateTime = OffsetDateTime.now(ZONE).truncatedTo(ChronoUnit.SECONDS)

internal fun today(): LocalDate = LocalDate.now(ZONE)

internal fun OffsetDateTime.local(): OffsetDateTime = atZoneSameInstant(ZONE).toOffsetDateTime()

internal fun OffsetDateTime.day(): LocalDate = atZoneSameInstant(ZONE).toLocalDate()

/** A date-time as the JSON carries it: full ISO-8601, seconds included even when zero. */
internal fun OffsetDateTime.iso(): String = format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

internal fun money(value: BigDecimal): String = value.setScale(2, RoundingMode.HALF_UP).toPlainString()

/** An error answer: the client shows the message as it is. */
internal class ApiError(val status: Int, val code: Int, message: String) : Exception(message)

internal fun fail(status: Int, code: Int, message: String): Nothing = throw ApiError(status, code, message)

internal fun invalid(message: String): Nothing = fail(400, 40000, message)

internal fun missing(message: String): Nothing = fail(404, 40400, message)

/** Bytes served as they are (uploaded images) instead of the JSON envelope. */
internal class RawReply(val contentType: String, val bytes: ByteArray)

internal class Call(
    val exchange: HttpExchange,
    private val params: Map<String, String>,
    val query: Map<String, String>,
    val bytes: ByteArray,
) {
    val body: JSONObject by lazy {
        if (bytes.isEmpty()) JSONObject() else runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrElse { invalid("请求格式不正确") }
    }
    private var signedIn: Session? = null
    val session: Session get() = signedIn ?: fail(401, 40100, "登录已失效，请重新登录")
    val user: User get() = session.user
    val setCookies = mutableListOf<String>()

    fun param(name: String): String = params.getValue(name)

    fun signIn(session: Session) {
        signedIn = session
    }

    fun header(name: String): String = exchange.requestHeaders.getFirst(name).orEmpty()

    fun cookie(name: String): String = header("Cookie").split(';').map { it.trim() }
        .firstOrNull { it.startsWith("$name=") }?.substringAfter('=').orEmpty()

    fun page(): Int = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1

    fun date(name: String): LocalDate? = query[name]?.takeIf { it.isNotBlank() }?.let {
        runCatching { LocalDate.parse(it) }.getOrElse { invalid("日期格式不正确") }
    }

    fun pageSize(default: Int): Int = query["pageSize"]?.toIntOrNull()?.coerceIn(1, 100) ?: default
}

/** One page of items in the {items, total, hasMore} shape the list endpoints share. */
internal fun <T> Call.paged(items: List<T>, size: Int, json: (T) -> JSONObject): JSONObject {
    val from = (page() - 1) * size
    val slice = items.drop(from).take(size)
    return JSONObject()
        .put("items", JSONArray(slice.map(json)))
        .put("total", items.size)
        .put("page", page())
        .put("pageSize", size)
        .put("hasMore", from + slice.size < items.size)
}

internal fun JSONObject.textOrNull(name: String): String? =
    if (isNull(name)) null else optString(name).trim().takeIf { it.isNotEmpty() }

internal fun JSONObject.text(name: String): String = textOrNull(name).orEmpty()

internal fun JSONObject.required(name: String, message: String): String = textOrNull(name) ?: invalid(message)

internal fun JSONObject.timeOrNull(name: String): OffsetDateTime? = textOrNull(name)?.let {
    runCatching { OffsetDateTime.parse(it).local() }.getOrElse { invalid("时间格式不正确") }
}

internal fun JSONObject.decimalOrNull(name: String): BigDecimal? = textOrNull(name)?.let {
    it.toBigDecimalOrNull() ?: invalid("数值格式不正确")
}

internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }

private class Route(val method: String, val segments: List<String>, val handler: (Call) -> Any?, val public: Boolean)

class BackendServer {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val routes = mutableListOf<Route>()
    private val random = SecureRandom()
    private var sequence = 0

    // The whole state, guarded by this server's monitor.
    internal val users = LinkedHashMap<String, User>()
    internal val sessions = LinkedHashMap<String, Session>()
    internal val accessTokens = HashMap<String, AccessToken>()
    internal val codes = HashMap<String, VerificationCode>()
    internal val families = LinkedHashMap<String, Family>()
    internal val joinRequests = LinkedHashMap<String, JoinRequest>()
    internal val activities = mutableListOf<Activity>()
    internal val notifications = mutableListOf<Notification>()
    internal val uploads = LinkedHashMap<String, Upload>()
    internal val pets = LinkedHashMap<String, Pet>()
    internal val weights = LinkedHashMap<String, Weight>()
    internal val healthRecords = LinkedHashMap<String, HealthRecord>()
    internal val reminders = LinkedHashMap<String, Reminder>()
    internal val careTasks = LinkedHashMap<String, CareTask>()
    internal val foodRecords = LinkedHashMap<String, FoodRecord>()
    internal val financeCategories = LinkedHashMap<String, FinanceCategory>()
    internal val financeRecords = LinkedHashMap<String, FinanceRecord>()

    init {
        accountRoutes()
        familyRoutes()
        homeRoutes()
        petRoutes()
        careRoutes()
        financeRoutes()
        fusionRoutes()
        http.createContext("/") { exchange -> synchronized(this) { serve(exchange) } }
    }

    fun start(): BackendServer = apply { http.start() }

    fun stop() = http.stop(0)

    /** The value for the app's base URL setting (`talnolin.api.base`). */
    fun baseUrl(): String = "http://127.0.0.1:${http.address.port}"

    /** The last verification code sent to this phone, since no SMS can leave this machine. */
    @Synchronized
    fun lastCode(phone: String): String? = codes[phone]?.code

    /** Lets every access token issued so far run out, as the passing of its lifetime would. */
    @Synchronized
    fun expireAccessTokens() {
        accessTokens.values.forEach { it.expiresAt = Instant.EPOCH }
    }

    internal fun newId(prefix: String): String = "$prefix${++sequence}"

    internal fun secret(bytes: Int = 24): String =
        ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    internal fun digits(count: Int): String = (1..count).map { random.nextInt(10) }.joinToString("")

    internal fun route(method: String, path: String, public: Boolean = false, handler: (Call) -> Any?) {
        routes += Route(method, path.trim('/').split('/'), handler, public)
    }

    private fun serve(exchange: HttpExchange) {
        var status = 200
        var reply: Any? = null
        var call: Call? = null
        try {
            val path = exchange.requestURI.rawPath
            // Whatever prefix the base URL carries, the API itself sits under /api/v1.
            val index = path.indexOf("/api/v1/")
            if (index < 0) missing("接口不存在")
            val segments = path.substring(index + "/api/v1/".length).trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            val matches = routes.filter { route ->
                route.segments.size == segments.size && route.segments.indices.all { i ->
                    route.segments[i].startsWith("{") || route.segments[i] == segments[i]
                }
            }
            if (matches.isEmpty()) missing("接口不存在")
            // A fixed segment wins over a parameter, so /notifications/read-all beats /notifications/{id}.
            val route = matches.filter { it.method == exchange.requestMethod }
                .minByOrNull { it.segments.count { s -> s.startsWith("{") } }
                ?: fail(405, 40500, "不支持的请求方法")
            val params = route.segments.indices.filter { route.segments[it].startsWith("{") }
                .associate { route.segments[it].trim('{', '}') to segments[it] }
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            call = Call(exchange, params, query, exchange.requestBody.readBytes())
            if (!route.public) authenticate(call)
            reply = route.handler(call)
        } catch (error: ApiError) {
            status = error.status
            reply = JSONObject().put("code", error.code).put("message", error.message).put("errors", JSONArray())
        } catch (error: Exception) {
            System.err.println("[backend] ${exchange.requestMethod} ${exchange.requestURI}: $error")
            status = 500
            reply = JSONObject().put("code", 50000).put("message", "服务器开小差了，请稍后重试").put("errors", JSONArray())
        }
        call?.setCookies?.forEach { exchange.responseHeaders.add("Set-Cookie", it) }
        val bytes: ByteArray
        if (reply is RawReply) {
            exchange.responseHeaders.set("Content-Type", reply.contentType)
            bytes = reply.bytes
        } else {
            val envelope = if (status < 400) JSONObject().put("code", 0).put("message", "ok").put("data", reply ?: JSONObject.NULL) else reply as JSONObject
            exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            bytes = envelope.toString().toByteArray(Charsets.UTF_8)
        }
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
