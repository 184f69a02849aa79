/*
 * Keeps one account session per device, either a guest session or a phone-verified member session,
 * stored encrypted in shared preferences, and queues activity uploads in a local SQLite outbox.
 * ensure() is the gate for every network call: it returns the in-memory token while it stays valid
 * for more than a minute, otherwise restores a stored member session, then a stored guest session,
 * and only then asks the server for a new guest. event and playback build JSON bodies and pass
 * them to enqueue, which stores each one encrypted with the token it belongs to and then calls
 * flush to send them oldest first. One mutex orders session changes and a second orders upload
 * runs, while state publishes the current user to observers.
 */
package com.galtedex.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.security.GeneralSecurityException
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * The init block sets api.accounts to this instance, and background work runs in its own IO scope
 * with a SupervisorJob, so one failed child does not cancel the others.
 */
class AccountManager(context: Context, private val api: YueApi) {
    private val prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE)
    private val vault = TokenVault(context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * mutex guards session changes in ensure, login and logout; uploadMutex keeps two flush runs
     * from sending the same row.
     */
    private val mutex = Mutex()
    private val uploadMutex = Mutex()
    // Local outbox for activity uploads that have not reached the server yet.
    private val queue = object : SQLiteOpenHelper(context, "activity_queue.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE outbox(id INTEGER PRIMARY KEY AUTOINCREMENT, body TEXT NOT NULL, created_at INTEGER NOT NULL)")
        }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }
    private val _state = MutableStateFlow(AccountState())
    val state: StateFlow<AccountState> = _state
    /**
     * Holds the whole session JSON (accessToken, expiresAt, user); volatile because token reads it
     * from any thread.
     */
    @Volatile private var active: JSONObject? = null
    /**
     * A missing or blank accessToken yields null.
     */
    val token: String? get() = active?.optString("accessToken")?.takeIf(String::isNotBlank)
    val consented: Boolean get() = prefs.getBoolean("privacyAcceptedV1", false)
    // Reports the app start once, then keeps the session alive and drains the outbox every 10 seconds.
    init { api.accounts = this; scope.launch { if (consented) runCatching { ensure(); event("app_open") }; while (isActive) { if (consented) runCatching { ensure(); flush() }; delay(10_000) } } }
    // Stored sessions count only while they stay valid for at least another minute.
    private fun read(key: String) = try { prefs.getString(key, null)?.let { JSONObject(vault.decrypt(it)) }?.takeIf { Instant.parse(it.getString("expiresAt")).isAfter(Instant.now().plusSeconds(60)) } } catch (e: Exception) { null }
    /**
     * The user id is published only when it is present, not JSON null and not blank; the phone is
     * published only when it is not JSON null.
     */
    private fun setActive(value: JSONObject) {
        active = value
        val user = value.getJSONObject("user")
        _state.value = AccountState(user.optString("id").takeIf { !user.isNull("id") && it.isNotBlank() }, user.optString("phone").takeIf { !user.isNull("phone") }, true)
    }

    suspend fun ensure(): String = mutex.withLock {
        // A token within a minute of expiry, for example 30 s away, fails the isAfter(now + 60 s)
        // test, so expired(current) clears it and the code falls through to the stored sessions.
        token?.let { current -> if (Instant.parse(active!!.getString("expiresAt")).isAfter(Instant.now().plusSeconds(60))) return current; expired(current) }
        // Without consent this throws before any server call; the init loop swallows the failure
        // through runCatching.
        if (!consented) throw ApiFailure("PRIVACY_REQUIRED", null)
        read("member")?.let { setActive(it); return requireNotNull(token) }
        read("guest")?.let { setActive(it); return requireNotNull(token) }
        val guest = api.accountRequest("auth/guest", JSONObject(), null)
        // commit writes synchronously, so the new guest is persisted before the token is returned.
        prefs.edit().putString("guest", vault.encrypt(guest.toString())).commit()
        setActive(guest)
        return requireNotNull(token)
    }
    /**
     * apply updates the in-memory preference at once, so the ensure launched next already sees
     * consented as true.
     */
    fun acceptPrivacy() { prefs.edit().putBoolean("privacyAcceptedV1", true).apply(); scope.launch { runCatching { ensure(); event("app_open") } } }
    /**
     * Acts only when the failing credential is the current token, so a late failure from an older
     * session cannot clear a newer one.
     */
    fun expired(credential: String?) { if (credential != null && credential == token) { prefs.edit().remove(if (_state.value.loggedIn) "member" else "guest").commit(); active = null; _state.value = AccountState() } }

    // A resend carries the previous challenge id (null on the first send).
    suspend fun sendCode(phone: String, previousChallenge: String? = null): SmsCodeRequest { ensure(); return api.accountRequest("auth/sms", JSONObject().put("phone", phone).put("consent", true).put("previousChallengeId", previousChallenge)).let { SmsCodeRequest(it.getString("challengeId"), it.getString("normalizedPhone"), it.getInt("retryAfterSeconds")) } }
    /**
     * ensure runs first so that a session exists; the response then replaces the active session
     * and is stored as "member" under the lock.
     */
    suspend fun login(phone: String, code: String, challenge: String) {
        ensure()
        val data = api.accountRequest("auth/login", JSONObject().put("phone", phone).put("code", code).put("challengeId", challenge))
        mutex.withLock { prefs.edit().putString("member", vault.encrypt(data.toString())).commit(); setActive(data) }
    }
    /**
     * The outbox is flushed first so queued entries go out with their tokens; after the member key
     * is cleared, ensure falls back to the stored guest or requests a new one.
     */
    suspend fun logout() { flush(); api.accountRequest("auth/logout", JSONObject()); mutex.withLock { prefs.edit().remove("member").commit(); active = null; _state.value = AccountState() }; ensure() }

    suspend fun cloudHistory(offset: Int = 0): List<History> {
        ensure()
        // offset is passed as a query parameter, and each row in items becomes one History.
        val rows = api.accountRequest("me/history?offset=$offset").getJSONArray("items")
        return (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            // Accept both camelCase and lowercase field names.
            fun text(camel: String) = row.optString(camel, row.optString(camel.lowercase()))
            // Falls back to the lowercase key, then to 0 when neither key holds a number.
            fun number(camel: String) = row.optLong(camel, row.optLong(camel.lowercase()))
            // The id joins both ids, so seriesId "s1" and episodeId "e2" give "online:s1:e2".
            History("online:${text("seriesId")}:${text("episodeId")}", text("seriesId"), text("episodeId"), null, text("title"), number("positionMs"), number("durationMs"), row.optBoolean("completed"), text("coverUrl"))
        }
    }

    fun event(action: String, screen: String? = null, seriesId: String? = null, episodeId: String? = null, detail: String? = null, position: Long = 0) {
        if (!consented) return
        val owner = token
        // The token is read before the event is built, so the event belongs to the session that
        // was active when it was called; the position is clamped to 0..86_400_000 ms.
        val event = JSONObject().put("eventId", UUID.randomUUID().toString()).put("action", action).put("occurredAt", System.currentTimeMillis()).put("appVersion", BuildConfig.VERSION_NAME).put("positionMs", position.coerceIn(0, 86_400_000))
        screen?.let { event.put("screen", it) }; seriesId?.let { event.put("seriesId", it) }; episodeId?.let { event.put("episodeId", it) }; detail?.let { event.put("detail", it.take(200)) }
        // Events are sent as a one-element JSON array, which flush later detects by the leading
        // "[".
        enqueue("activity/events", JSONArray().put(event).toString(), owner)
    }

    fun playback(viewingId: String, sequence: Long, watchMs: Long, position: Long, duration: Long, completed: Boolean, owner: String?, startedAt: Long) {
        // watchMs, positionMs and durationMs are each clamped to one day, so -5 becomes 0 and
        // 90_000_000 becomes 86_400_000.
        val body = JSONObject().put("viewingId", viewingId).put("startedAt", startedAt).put("occurredAt", System.currentTimeMillis()).put("sequence", sequence).put("started", true).put("watchMs", watchMs.coerceIn(0, 86_400_000)).put("positionMs", position.coerceIn(0, 86_400_000)).put("durationMs", duration.coerceIn(0, 86_400_000)).put("completed", completed)
        enqueue("activity/playback", body.toString(), owner)
    }

    private fun enqueue(path: String, payload: String, owner: String?) {
        scope.launch {
            // With no owner the current session is used; if ensure fails, for example without
            // consent, the entry is dropped.
            val credential = owner ?: runCatching { ensure() }.getOrNull() ?: return@launch
            val body = JSONObject().put("path", path).put("payload", payload).put("token", credential)
            // The path, payload and token are encrypted together, so a row can be replayed later
            // with its original credential.
            queue.writableDatabase.insert("outbox", null, ContentValues().apply { put("body", vault.encrypt(body.toString())); put("created_at", System.currentTimeMillis()) })
            // Drop entries older than a week and keep at most the newest 10000.
            queue.writableDatabase.execSQL("DELETE FROM outbox WHERE created_at < ? OR id NOT IN (SELECT id FROM outbox ORDER BY id DESC LIMIT 10000)", arrayOf(System.currentTimeMillis() - 604_800_000))
            // Sending is tried at once and any failure is ignored, because the loop in init
            // retries every 10 seconds.
            runCatching { flush() }
        }
    }
    // Uploads up to 100 queued entries in order; rejected and undecryptable ones are discarded, other failures stop the run.
    suspend fun flush() {
        uploadMutex.withLock {
            repeat(100) {
                // One row is read per pass, lowest id first, and the run ends as soon as the table
                // is empty.
                val row = queue.readableDatabase.rawQuery("SELECT id,body FROM outbox ORDER BY id LIMIT 1", null).use { if (it.moveToFirst()) it.getLong(0) to it.getString(1) else null } ?: return
                // A row is deleted only after its request succeeds; the token stored with the row
                // is sent instead of the current one.
                try { val body = JSONObject(vault.decrypt(row.second)); val payload = body.getString("payload"); api.accountRequest(body.getString("path"), if (payload.startsWith("[")) JSONArray(payload) else JSONObject(payload), body.getString("token")); queue.writableDatabase.delete("outbox", "id=?", arrayOf(row.first.toString())) }
                catch (error: ApiFailure) { if (error.status in setOf(400, 401, 403, 410)) queue.writableDatabase.delete("outbox", "id=?", arrayOf(row.first.toString())) else return }
                catch (e: GeneralSecurityException) { queue.writableDatabase.delete("outbox", "id=?", arrayOf(row.first.toString())) }
                catch (e: Exception) { return }
            }
        }
    }
}

// The server's answer to a code request: the challenge to log in with, the phone number in the
// form it was sent to, and the seconds to wait before asking again.
data class SmsCodeRequest(val challengeId: String, val normalizedPhone: String, val retryAfterSeconds: Int)
