/*
 * Client for a JSON video-catalog service. The public suspend functions build a query path and
 * pass it to the suspending request, which checks the per-path rate-limit gate and retries. That
 * delegates to the blocking request, which performs the HTTP exchange, turns error statuses into
 * ApiFailure and returns the "data" object, which the JSONObject/JSONArray extensions map into
 * Series, Page and similar models. Shared mutable state is the rateLimits map, the sourceCodeUrl
 * captured from response headers, and the accounts object, which supplies tokens and is told about
 * 401s. Playback calls validate the manifest URL and quality list, and mediaMimeType probes the
 * stream with HEAD requests.
 */
package com.galtedex.app

import android.net.Uri
import android.text.Html
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class YueApi(private val baseUrl: String) {
    /**
     * Supplies the default bearer token, the owner token for playback and 401 notifications; while
     * null, requests carry no Authorization header unless a token is passed explicitly.
     */
    var accounts: AccountManager? = null
    /**
     * Written from IO threads whenever a response's Link header has an https rel="source" entry,
     * so the latest match wins; volatile so readers on other threads see the update.
     */
    @Volatile
    var sourceCodeUrl: String? = null
        private set
    /**
     * Case-sensitive prefix check; when false, every request fails with API_NOT_CONFIGURED before
     * any network access.
     */
    val configured = baseUrl.startsWith("https://")
    /**
     * Maps a path without its query string to the epoch millisecond before which calls are refused
     * locally; entries are only overwritten by a later 429, never removed.
     */
    private val rateLimits = ConcurrentHashMap<String, Long>()

    /**
     * The token default is read from accounts at each call, so a token change applies to the next
     * request.
     */
    private suspend fun request(
        path: String,
        body: Any? = null,
        post: Boolean = false,
        token: String? = accounts?.token
    ): JSONObject = withContext(Dispatchers.IO) {
        if (!configured) throw ApiFailure("API_NOT_CONFIGURED")
        val pathKey = path.substringBefore('?')
        val retryAt = rateLimits[pathKey] ?: 0L
        // Rounds the remaining wait up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2, 1
        // ms gives 1, and 500 ms in the past gives 0, so the request proceeds.
        val retryAfter = ((retryAt - System.currentTimeMillis()) + 999) / 1000
        if (retryAfter > 0) throw ApiFailure("RATE_LIMITED", null, 429, retryAfter.toInt())
        // GETs get two attempts and POSTs only one; only SocketException triggers a retry, after
        // 250 ms, and any other exception propagates at once.
        repeat(if (post) 1 else 2) { attempt ->
        try {
            return@withContext request(path, body, post, pathKey, token)
        } catch (error: SocketException) {
            // On the final attempt the socket error is rethrown rather than swallowed.
            if (attempt == (if (post) 1 else 2) - 1) throw error
            delay(250)
        }
        }
        // Reached only if the loop ends without returning or throwing, which the rethrow above
        // prevents; it gives the block its JSONObject type.
        error("request retry exhausted")
    }

    /**
     * Blocking; it must run off the main thread, which the suspending wrapper ensures via
     * Dispatchers.IO.
     */
    private fun request(path: String, body: Any?, post: Boolean, pathKey: String, token: String?): JSONObject {
        val connection = (URL("$baseUrl/v1/$path").openConnection() as HttpURLConnection).apply {
            requestMethod = if (post) "POST" else "GET"
            connectTimeout = 10_000
            readTimeout = 15_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            setRequestProperty("Connection", "close")
            if (post) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        return try {
            // A null body is sent as an empty JSON object.
            if (post) connection.outputStream.use { it.write((body ?: JSONObject()).toString().toByteArray()) }
            val status = connection.responseCode
            // Checked on every response, error statuses included.
            connection.getHeaderField("Link")?.let { link ->
                Regex("""<(https://[^>]+)>;\s*rel="source"""").find(link)?.groupValues?.get(1)?.let { sourceCodeUrl = it }
            }
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // With no stream the body counts as "{}"; a non-JSON body makes the JSONObject
            // constructor throw JSONException.
            val text = stream?.bufferedReader()?.use { it.readText() } ?: "{}"
            val json = JSONObject(text)
            // Prefers the body's requestId and falls back to the X-Request-Id header.
            val requestId = json.optString("requestId").ifBlank { connection.getHeaderField("X-Request-Id") }
            if (status == 429) {
                // Only a numeric Retry-After is understood and is clamped to 1..3600 s: "0"
                // becomes 1, "7200" becomes 3600, and a date or missing header gives 60.
                val retryAfter = connection.getHeaderField("Retry-After")?.toIntOrNull()?.coerceIn(1, 3600) ?: 60
                rateLimits[pathKey] = System.currentTimeMillis() + retryAfter * 1000L
                throw ApiFailure("RATE_LIMITED", requestId, status, retryAfter)
            }
            // Tells accounts which token was rejected; the request still fails on the next line.
            if (status == 401) accounts?.expired(token)
            // The failure code comes from the body's "code", else HTTP_<status>, e.g. HTTP_500.
            if (status !in 200..299) throw ApiFailure(json.optString("code", "HTTP_$status"), requestId, status)
            json.optJSONObject("data") ?: throw ApiFailure("INVALID_RESPONSE", requestId, status)
        } finally {
            connection.disconnect()
        }
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    /**
     * Null or non-object entries are skipped, but an object missing id, title or coverUrl throws
     * and fails the whole parse.
     */
    private fun JSONArray.series() = List(length()) { optJSONObject(it) }.mapNotNull { it?.series() }
    private fun JSONObject.series(): Series {
        val episodesJson = optJSONArray("episodes")
        return Series(
            getString("id"), getString("title"), getString("coverUrl"),
            optJSONArray("genres")?.let { array -> List(array.length()) { array.optString(it) }.joinToString(" · ") } ?: "",
            optString("status"), optInt("episodeCount"), optString("rightsStatus", "unavailable"),
            if (isNull("synopsis")) "" else Html.fromHtml(optString("synopsis"), Html.FROM_HTML_MODE_LEGACY).toString()
                .replace('\u00A0', ' ').replace(Regex("\\s+"), " ").trim(),
            if (isNull("year")) null else optInt("year"),
            episodesJson?.let { array ->
                List(array.length()) { array.optJSONObject(it) }.mapIndexedNotNull { index, json ->
                    json?.let {
                        // Missing number or title fall back to the 1-based position, so the third
                        // entry defaults to number 3 and a title containing 3.
                        Episode(it.getString("id"), it.optInt("number", index + 1), it.optString("title", "第 ${index + 1} 集"), it.optBoolean("playable"), it.optLong("durationMs"), if (it.isNull("unavailableReason")) null else it.optString("unavailableReason"))
                    }
                }
            } ?: emptyList()
        )
    }
    /**
     * nextCursor becomes null when it is JSON null or blank; totalApprox is null unless the key is
     * present.
     */
    private fun JSONObject.page() = Page(optJSONArray("items")?.series() ?: emptyList(), optString("nextCursor").takeUnless { isNull("nextCursor") || it.isBlank() }, if (has("totalApprox")) optInt("totalApprox") else null)

    suspend fun home(cursor: String? = null) = request("home?pageSize=20${cursor?.let { "&cursor=${encode(it)}" } ?: ""}").let {
        Home(it.optJSONArray("featured")?.series() ?: emptyList(), it.optJSONArray("recommendations")?.series() ?: emptyList(), it.optString("nextCursor").takeUnless { value -> it.isNull("nextCursor") || value.isBlank() })
    }
    suspend fun genres() = request("genres").optJSONArray("items")?.let { array -> List(array.length()) { array.optJSONObject(it) }.mapNotNull { json -> json?.let { Genre(it.getString("id"), it.getString("name")) } } } ?: emptyList()
    suspend fun series(genre: String? = null, cursor: String? = null) = request("series?pageSize=20&sort=latest${genre?.let { "&genreId=${encode(it)}" } ?: ""}${cursor?.let { "&cursor=${encode(it)}" } ?: ""}").page()
    suspend fun rankings(type: String) = request("rankings?type=${encode(type)}").let {
        // Each ranking item wraps its series under "series"; items without one are dropped, and
        // updatedAt is required.
        Ranking(it.getString("updatedAt"), it.optJSONArray("items")?.let { array -> List(array.length()) { index -> array.optJSONObject(index)?.optJSONObject("series")?.series() }.mapNotNull { series -> series } } ?: emptyList())
    }
    suspend fun search(query: String, cursor: String? = null) = request("search?q=${encode(query)}&pageSize=20${cursor?.let { "&cursor=${encode(it)}" } ?: ""}").page()
    /**
     * Entries lacking text or with blank text are dropped.
     */
    suspend fun suggestions(query: String) = request("search/suggest?q=${encode(query)}").optJSONArray("suggestions")?.let { array -> List(array.length()) { array.optJSONObject(it)?.optString("text")?.takeIf(String::isNotBlank) } }?.mapNotNull { it } ?: emptyList()
    suspend fun detail(id: String) = request("series/${encode(id)}").series()

    /**
     * Sends a POST exactly when a body is given, otherwise a GET.
     */
    suspend fun accountRequest(path: String, body: Any? = null, tokenOverride: String? = accounts?.token) = request(path, body, body != null, tokenOverride)

    suspend fun playback(seriesId: String, episodeId: String, quality: String = "auto", casting: Boolean = false, clientViewId: String? = null): PlaybackSession {
        // The session is requested with the token returned by ensure rather than the default
        // token, and that token is recorded as the session's owner.
        val owner = accounts?.ensure()
        val body = JSONObject().put("seriesId", seriesId).put("episodeId", episodeId).put("preferredQuality", quality)
        if (casting) body.put("playbackDevice", "dlna")
        // clientViewId is sent only when an owner token exists.
        if (clientViewId != null) owner?.let { body.put("clientViewId", clientViewId) }
        return request("playback-sessions", body, post = true, token = owner).let {
        // After routePlaybackUrl maps the URL against baseUrl, the result must be https with a
        // non-blank host.
        val manifestUrl = routePlaybackUrl(it.getString("manifestUrl"), baseUrl)
        val manifestUri = Uri.parse(manifestUrl)
        if (manifestUri.scheme != "https" || manifestUri.host.isNullOrBlank()) throw ApiFailure("INVALID_PLAYBACK_URL")
        // A missing qualities array or a malformed entry throws JSONException, not ApiFailure.
        val qualities = List(it.getJSONArray("qualities").length()) { index -> it.getJSONArray("qualities").getJSONObject(index) }.map { v -> Quality(v.getString("id"), v.getString("label")) }
        val defaultQuality = it.getString("defaultQuality")
        // The default quality must be one of the listed ids, or the response is rejected.
        if (qualities.none { quality -> quality.id == defaultQuality }) throw ApiFailure("INVALID_RESPONSE")
        // Both a blank viewingId and the literal text "null" count as absent.
        PlaybackSession(manifestUrl, it.getString("sessionId"), Instant.parse(it.getString("expiresAt")), qualities, defaultQuality, it.optString("viewingId").takeIf { value -> value.isNotBlank() && value != "null" }).copy(ownerToken = owner)
        }
    }

    /**
     * Uses the current default token and, unlike playback, leaves ownerToken unset on the result.
     */
    suspend fun refresh(sessionId: String): PlaybackSession {
        val json = request("playback-sessions/${encode(sessionId)}/refresh", JSONObject(), post = true)
        val manifestUrl = routePlaybackUrl(json.getString("manifestUrl"), baseUrl)
        val manifestUri = Uri.parse(manifestUrl)
        if (manifestUri.scheme != "https" || manifestUri.host.isNullOrBlank()) throw ApiFailure("INVALID_PLAYBACK_URL")
        val qualities = List(json.getJSONArray("qualities").length()) { index -> json.getJSONArray("qualities").getJSONObject(index) }.map { v -> Quality(v.getString("id"), v.getString("label")) }
        val defaultQuality = json.getString("defaultQuality")
        if (qualities.none { quality -> quality.id == defaultQuality }) throw ApiFailure("INVALID_RESPONSE")
        return PlaybackSession(manifestUrl, json.getString("sessionId"), Instant.parse(json.getString("expiresAt")), qualities, defaultQuality, json.optString("viewingId").takeIf { it.isNotBlank() && it != "null" })
    }

    // Resolves the stream MIME type from the path suffix, falling back to the
    // Content-Type of a HEAD request; a 307 is followed once by hand.
    suspend fun mediaMimeType(manifestUrl: String): String? = withContext(Dispatchers.IO) {
        // Redirects are not followed, so a 307 can be read and its Location validated.
        val manifestConnection = URL(manifestUrl).openConnection() as HttpURLConnection
        manifestConnection.requestMethod = "HEAD"; manifestConnection.instanceFollowRedirects = false
        manifestConnection.connectTimeout = 8_000; manifestConnection.readTimeout = 8_000; manifestConnection.useCaches = false
        val target = try {
            val status = manifestConnection.responseCode
            if (status == 410) throw ApiFailure("PLAYBACK_TOKEN_EXPIRED", manifestConnection.getHeaderField("X-Request-Id"), status)
            if (status == 403) throw ApiFailure("RIGHTS_EXPIRED", manifestConnection.getHeaderField("X-Request-Id"), status)
            // Any other 3xx status, or anything outside 2xx, fails with HTTP_<status>.
            if (status !in 200..299 && status != 307) throw ApiFailure("HTTP_$status", manifestConnection.getHeaderField("X-Request-Id"), status)
            // A missing Location on a 307 is an error; a relative Location fails the https check
            // below.
            if (status == 307) manifestConnection.getHeaderField("Location") ?: throw ApiFailure("INVALID_RESPONSE", manifestConnection.getHeaderField("X-Request-Id")) else manifestUrl
        } finally { manifestConnection.disconnect() }
        val uri = Uri.parse(target); if (uri.scheme != "https" || uri.host.isNullOrBlank()) throw ApiFailure("INVALID_PLAYBACK_URL")
        // The suffix is matched on the lowercased path, so ".M3U8" also matches and no second
        // request is made.
        val path = (uri.path ?: "").lowercase(); if (path.endsWith(".m3u8")) return@withContext "application/x-mpegURL"
        if (path.endsWith(".mp4")) return@withContext "video/mp4"
        // This probe follows redirects by default and sends no Authorization header.
        val connection = URL(target).openConnection() as HttpURLConnection
        connection.requestMethod = "HEAD"
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        connection.useCaches = false
        try {
            // Parameters such as charset are dropped before matching; errors here yield null
            // instead of throwing, unlike the first probe.
            when (connection.contentType?.substringBefore(';')?.lowercase()) {
                "application/x-mpegurl", "application/vnd.apple.mpegurl", "audio/mpegurl" -> "application/x-mpegURL"
                "video/mp4", "application/mp4" -> "video/mp4"
                else -> null
            }
        } catch (_: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

}
