package com.melsanix.mobile.data

import android.content.ContentUris
import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.melsanix.mobile.MelsanixApp
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The library file: the local playlists and the liked tracks as JSON, kept in 下载/Melsanix the way
 * Diagnostics.publishToDownloads writes, read back by import and uploaded by the cloud backup.
 */
object LibraryFile {

    /** Base URL of the backup server; unset, the backup has nowhere to go. */
    const val BACKUP_BASE_PROPERTY = "melsanix.backup.base"

    private const val PREFIX = "melsanix-library-"

    suspend fun encode(app: MelsanixApp): String {
        val playlists = JSONArray()
        app.localPlaylists.list().forEach { pl ->
            playlists.put(JSONObject().put("title", pl.title).put("tracks", JSONArray(pl.tracks.map { it.toJson() })))
        }
        return JSONObject()
            .put("version", 1)
            .put("playlists", playlists)
            .put("liked", JSONArray(app.liked.tracks().map { it.toJson() }))
            .toString()
    }

    /** Merges the file into the library (playlists matched by title); returns how many tracks were added. */
    suspend fun restore(app: MelsanixApp, text: String): Int {
        val root = JSONObject(text)
        var added = 0
        val playlists = root.optJSONArray("playlists") ?: JSONArray()
        for (i in 0 until playlists.length()) {
            val pl = playlists.getJSONObject(i)
            val title = pl.optString("title")
            val id = app.localPlaylists.list().firstOrNull { it.title == title }?.id ?: app.localPlaylists.create(title)
            parseJsonList(pl.optJSONArray("tracks")?.toString()) { it.toTrack() }.forEach {
                if (app.localPlaylists.addTrack(id, it)) added++
            }
        }
        parseJsonList(root.optJSONArray("liked")?.toString()) { it.toTrack() }.forEach {
            if (!app.liked.isLiked(it.id)) {
                app.liked.add(it)
                added++
            }
        }
        return added
    }

    fun writeToDownloads(app: MelsanixApp, text: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        return runCatching {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, "$PREFIX${System.currentTimeMillis()}.json")
                put(MediaStore.Downloads.MIME_TYPE, "application/json")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Melsanix")
            }
            val resolver = app.contentResolver
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return@runCatching false
            resolver.openOutputStream(uri)?.use { it.write(text.toByteArray(Charsets.UTF_8)) } ?: return@runCatching false
            true
        }.getOrDefault(false)
    }

    /** The newest library file in 下载/Melsanix, or null. */
    fun readLatestFromDownloads(app: MelsanixApp): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return runCatching {
            val resolver = app.contentResolver
            resolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Downloads._ID),
                "${MediaStore.Downloads.RELATIVE_PATH} LIKE ? AND ${MediaStore.Downloads.DISPLAY_NAME} LIKE ?",
                arrayOf(Environment.DIRECTORY_DOWNLOADS + "/Melsanix%", "$PREFIX%"),
                "${MediaStore.Downloads.DATE_ADDED} DESC",
            )?.use { c ->
                if (!c.moveToFirst()) return@runCatching null
                val uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0))
                resolver.openInputStream(uri)?.use { it.bufferedReader(Charsets.UTF_8).readText() }
            }
        }.getOrNull()
    }

    /** Uploads the library file to the backup server; true when it kept it. */
    suspend fun upload(text: String): Boolean = withContext(Dispatchers.IO) {
        val base = System.getProperty(BACKUP_BASE_PROPERTY)?.trimEnd('/') ?: return@withContext false
        runCatching {
            val conn = URL("$base/backup").openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 10_000
                conn.readTimeout = 20_000
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
                conn.responseCode in 200..299
            } finally {
                conn.disconnect()
            }
        }.getOrDefault(false)
    }
}
