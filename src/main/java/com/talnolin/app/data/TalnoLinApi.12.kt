package com.talnolin.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.talnolin.app.BuildConfig
import com.talnolin.app.auth.FusionAuthBackend
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class TalnoLinApi(
    private val context: Context,
) : FusionAuthBackend{
    private val base = BuildConfig.TALNOLIN_API_BASE.trimEnd('/')
    private val sessionVault = SessionVault()
    private val lock = Mutex()
    private val images = ImageCache()
    init {
        val saved = sessionVault.load()
        sharedToken = saved.first
        sharedCookie = saved.second
    }

    suspend fun deleteWeightRecord(id: String) {
        authenticated("/weight-records/$id", "DELETE")
    }

    suspend fun deleteFoodRecord(id: String) {
        authenticated("/food-records/$id", "DELETE")
    }

    private suspend fun authenticated(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
    ): Any = withContext(Dispatchers.IO) {
        // The Mutex serializes this instance's authenticated calls, so a 401, its refresh and the
        // retry finish before the next call reads the token.
        lock.withLock {
            withRefresh { request(path, method, body) }
        }
    }

    // Retries the block once after renewing the access token with the refresh cookie.
    private fun <T> withRefresh(block: () -> T): T =
        try { block() } catch (error: ApiFailure) {
            // Only a 401 with a stored refresh cookie is retried. Other failures, including the
            // IOException for a non-JSON body, propagate at once.
            if (error.status != 401 || sharedCookie.isNullOrEmpty()) throw error
            // The refresh gate is held in the companion object, so refreshes from all instances
            // run one at a time, even across separate Mutexes.
            withRefreshGate {
                // This request sends the current cookie. A rotated ph_rt cookie from its
                // Set-Cookie header replaces sharedCookie before both values are saved.
                val data = request("/auth/refresh", "POST") as JSONObject
                sharedToken = data.getString("accessToken")
                sessionVault.save(sharedToken, sharedCookie)
            }
            block()
        }

    private fun request(
        path: String,
        method: String,
        body: JSONObject? = null,
        includeSession: Boolean = true,
        queryParameters: Map<String, String> = emptyMap(),
    ): Any {
        val uriBuilder = Uri.parse(base + "/api/v1" + path).buildUpon()
        queryParameters.forEach { (name, value) -> uriBuilder.appendQueryParameter(name, value) }
        val connection = URL(uriBuilder.build().toString()).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-TalnoLin-Client", "app")
            if (includeSession && !sharedToken.isNullOrEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer $sharedToken")
            }
            if (includeSession && !sharedCookie.isNullOrEmpty()) {
                connection.setRequestProperty("Cookie", sharedCookie)
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            val source = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            val json = try { JSONObject(source) } catch (error: Throwable) { throw IOException("服务暂时无法响应，请稍后重试", error) }
            // An HTTP 2xx still fails unless the body's "code" is 0. A missing code counts as -1.
            if (code >= 400 || json.optInt("code", -1) != 0) {
                val errors = json.optJSONArray("errors")
                val message = if (errors != null && errors.length() > 0) errors.optString(0) else json.optString("message", "请求失败")
                throw ApiFailure(code, message, json.optInt("code", -1))
            }
            // Keep the refresh cookie the server hands out with the response.
            if (includeSession) {
                for ((name, values) in connection.headerFields) {
                    if (name?.equals("Set-Cookie", ignoreCase = true) == true) {
                        // Only the ph_rt cookie is kept, without its attributes. For example,
                        // "ph_rt=abc; Path=/; HttpOnly" becomes "ph_rt=abc".
                        val refreshCookie = values.orEmpty().firstOrNull { it.trimStart().startsWith("ph_rt=") }
                        if (refreshCookie != null) {
                            sharedCookie = refreshCookie.substringBefore(';').trim()
                            break
                        }
                    }
                }
            }
            // A missing "data" field yields JSONObject.NULL, never a Kotlin null.
            return json.opt("data") ?: JSONObject.NULL
        } finally {
            connection.disconnect()
        }
    }

    suspend fun avatar(value: String): Bitmap? = withContext(Dispatchers.IO) {
        images[value]?.let { return@withContext it }
        val uri = runCatching { URI(value) }.getOrNull() ?: return@withContext null
        // An upload path counts as internal only when the URI has no host or the same host as the
        // base URL.
        val internal = Regex("""/api/v1/uploads/[A-Za-z0-9_-]+""").matches(uri.path.orEmpty()) &&
            (uri.host == null || uri.host == URI(base).host)
        val external = !internal && uri.scheme == "https" && !uri.host.isNullOrBlank()
        if (!internal && !external) return@withContext null
        val bitmap = if (external) download(false, uri, value) else lock.withLock { withRefresh { download(true, uri, value) } }
        bitmap?.let { images.put(value, it) }
        bitmap
    }

    private fun download(internal: Boolean, uri: URI, value: String): Bitmap? {
        // Internal images are fetched from base plus the path alone, so any query string or
        // foreign host part is dropped.
        val url = if (internal) base + uri.path else value
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 10_000
            connection.instanceFollowRedirects = false
            if (internal) connection.setRequestProperty("Authorization", "Bearer $sharedToken")
            // A 401 on an internal image throws so withRefresh can renew the token and retry.
            // External failures just return null.
            if (connection.responseCode == 401 && internal) throw ApiFailure(401, "登录已失效")
            if (connection.responseCode != 200 || !connection.contentType.orEmpty().startsWith("image/")) return null
            val raw = connection.inputStream.use { stream -> stream.readBytesLimited(10 * 1024 * 1024) } ?: return null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
            // Downsample until both sides fit within 512 pixels.
            var sample = 1
            // For example, a 2000x1000 image gives sample 4 and decodes to 500x250. If the bounds
            // decode fails, the sizes stay 0 and the sample stays 1.
            while (bounds.outWidth / sample > 512 || bounds.outHeight / sample > 512) sample *= 2
            return BitmapFactory.decodeByteArray(raw, 0, raw.size, BitmapFactory.Options().apply { inSampleSize = sample })
        } finally {
            connection.disconnect()
        }
    }

    private fun JSONObject.stringOrNull(name: String): String? =
        if (has(name) && !isNull(name)) getString(name) else null

    private fun JSONObject.doubleOrNull(name: String): Double? =
        if (has(name) && !isNull(name) && !getString(name).isNullOrEmpty()) optDouble(name) else null

    private fun JSONObject.intOrNull(name: String): Int? =
        if (has(name) && !isNull(name) && !getString(name).isNullOrEmpty()) optInt(name) else null

    companion object {
        private val refreshGate = ReentrantLock()
        /**
         * The token and cookie are shared by every instance. Each new instance's init overwrites
         * them with the saved session.
         */
        @Volatile private var sharedToken: String = ""
        @Volatile private var sharedCookie: String = ""

        private fun <T> withRefreshGate(block: () -> T): T {
            refreshGate.lock()
            try {
                return block()
            } finally {
                refreshGate.unlock()
            }
        }
    }
}
