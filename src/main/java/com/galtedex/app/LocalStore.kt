/*
 * Keeps a SQLite database of imported local videos, playback progress, favorite series and recent
 * searches, created at schema version 2. A local video and its progress are linked by the history
 * key "local:" plus the video's URI, so localVideos joins them and removeLocal deletes both rows.
 * Every insert uses conflict replace, so writing an existing key overwrites the row and refreshes
 * its timestamp. The optional onOperation callback is invoked before most writes with an operation
 * name and, for favorites, the series id; saveProgress and rememberSearch never call it.
 */
package com.galtedex.app

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class LocalStore(context: Context) : SQLiteOpenHelper(context, "galtedex.db", null, 2) {
    /**
     * Receives an operation name and an optional id; while it is null, writes happen without being
     * reported.
     */
    var onOperation: ((String, String?) -> Unit)? = null

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE local_media(uri TEXT PRIMARY KEY, name TEXT NOT NULL, mime TEXT, added_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE history(media_key TEXT PRIMARY KEY, series_id TEXT, episode_id TEXT, local_uri TEXT, title TEXT NOT NULL, position_ms INTEGER NOT NULL, duration_ms INTEGER NOT NULL, completed INTEGER NOT NULL, watched_at INTEGER NOT NULL, cover_url TEXT NOT NULL DEFAULT '')")
        db.execSQL("CREATE TABLE favorite(series_id TEXT PRIMARY KEY, title TEXT NOT NULL, created_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE search_history(query TEXT PRIMARY KEY, searched_at INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Databases created at version 1 lack cover_url; the DEFAULT '' fills existing rows so the
        // NOT NULL constraint holds.
        if (oldVersion < 2) db.execSQL("ALTER TABLE history ADD COLUMN cover_url TEXT NOT NULL DEFAULT ''")
    }

    fun addLocal(uri: String, name: String, mime: String?) {
        onOperation?.invoke("local_import", null)
        writableDatabase.insertWithOnConflict("local_media", null, ContentValues().also {
            it.put("uri", uri); it.put("name", name); it.put("mime", mime); it.put("added_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * LEFT JOIN keeps videos that have no history row, and COALESCE turns their missing position
     * and duration into 0, so a freshly imported video reports 0 and 0; the newest import comes
     * first.
     */
    fun localVideos(): List<LocalVideo> = readableDatabase.rawQuery(
        "SELECT l.uri,l.name,l.mime,COALESCE(h.position_ms,0),COALESCE(h.duration_ms,0) FROM local_media l LEFT JOIN history h ON h.media_key='local:'||l.uri ORDER BY l.added_at DESC",
        null
    ).use { c -> buildList {
        while (c.moveToNext()) add(LocalVideo(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), c.getLong(4)))
    } }

    fun removeLocal(uri: String) {
        onOperation?.invoke("local_remove", null)
        // One transaction makes the video row and its "local:" history row disappear together or
        // not at all; an exception skips setTransactionSuccessful, so both deletes roll back.
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete("local_media", "uri=?", arrayOf(uri))
            writableDatabase.delete("history", "media_key=?", arrayOf("local:$uri"))
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Replacing on media_key keeps one row per item: saving again overwrites position, duration,
     * completed flag and cover, and the new watched_at moves the item to the top of histories.
     */
    fun saveProgress(mediaKey: String, seriesId: String?, episodeId: String?, localUri: String?, title: String, position: Long, duration: Long, completed: Boolean, coverUrl: String = "") {
        writableDatabase.insertWithOnConflict("history", null, ContentValues().also {
            it.put("media_key", mediaKey); it.put("series_id", seriesId); it.put("episode_id", episodeId); it.put("local_uri", localUri)
            it.put("title", title); it.put("position_ms", position); it.put("duration_ms", duration)
            it.put("completed", if (completed) 1 else 0); it.put("watched_at", System.currentTimeMillis())
            it.put("cover_url", coverUrl)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun histories(): List<History> = readableDatabase.rawQuery("SELECT media_key,series_id,episode_id,local_uri,title,position_ms,duration_ms,completed,cover_url FROM history ORDER BY watched_at DESC", null)
        .use { c -> buildList { while (c.moveToNext()) add(History(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getLong(5), c.getLong(6), c.getInt(7) != 0, c.getString(8))) } }

    fun removeHistory(key: String) { onOperation?.invoke("history_remove", null); writableDatabase.delete("history", "media_key=?", arrayOf(key)) }
    fun clearHistory() { onOperation?.invoke("history_clear", null); writableDatabase.delete("history", null, null) }

    /**
     * Returns the new state: the old isFavorite value passes through also and is then negated, so
     * an absent id is inserted and true is returned, while a present id is deleted and false is
     * returned.
     */
    fun toggleFavorite(id: String, title: String): Boolean = isFavorite(id).also { favorite ->
        if (favorite) { onOperation?.invoke("favorite_remove", id); writableDatabase.delete("favorite", "series_id=?", arrayOf(id)) }
        else { onOperation?.invoke("favorite_add", id); writableDatabase.insertWithOnConflict("favorite", null, ContentValues().also {
            it.put("series_id", id); it.put("title", title); it.put("created_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE) }
    }.not()

    /**
     * True only when a matching row exists, because moveToFirst returns false on an empty cursor.
     */
    fun isFavorite(id: String): Boolean = readableDatabase.rawQuery("SELECT 1 FROM favorite WHERE series_id=?", arrayOf(id)).use { it.moveToFirst() }
    fun favorites(): List<Pair<String,String>> = readableDatabase.rawQuery("SELECT series_id,title FROM favorite ORDER BY created_at DESC",null).use { c -> buildList { while (c.moveToNext()) add(c.getString(0) to c.getString(1)) } }

    /**
     * Replacing on query refreshes searched_at for a repeated search, so it moves to the front
     * instead of adding a duplicate, and the following delete trims the table back to the ten
     * newest.
     */
    fun rememberSearch(query: String) {
        writableDatabase.insertWithOnConflict("search_history", null, ContentValues().also {
            it.put("query", query); it.put("searched_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
        // Keep only the 10 most recent searches
        writableDatabase.execSQL("DELETE FROM search_history WHERE query NOT IN (SELECT query FROM search_history ORDER BY searched_at DESC LIMIT 10)")
    }

    /**
     * LIMIT 10 matches the trim in rememberSearch, so at most ten queries come back, newest first.
     */
    fun searches(): List<String> = readableDatabase.rawQuery("SELECT query FROM search_history ORDER BY searched_at DESC LIMIT 10", null)
        .use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
    fun removeSearch(query: String) { onOperation?.invoke("search_remove", null); writableDatabase.delete("search_history", "query=?", arrayOf(query)) }
    fun clearSearches() { onOperation?.invoke("search_clear", null); writableDatabase.delete("search_history", null, null) }
}
