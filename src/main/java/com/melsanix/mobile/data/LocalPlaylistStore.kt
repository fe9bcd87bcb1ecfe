/*
 * Keeps local playlists as one JSON array string in a Preferences DataStore. Reads parse a fresh
 * snapshot on each call. Every write goes through update, which parses the array, applies a change
 * and writes it back within a single edit. The private toJson and toLocalPlaylist extensions
 * define the stored shape and how it reads back.
 */
package com.melsanix.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.melsanix.mobile.domain.MusicSourceType
import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

internal val Context.localPlStore: DataStore<Preferences> by preferencesDataStore(name = "melsanix_local_playlists")

/** The user's local playlists ("local-<ms>" ids), kept as one JSON array. */
class LocalPlaylistStore(private val context: Context) {

    data class LocalPlaylist(
        val id: String,
        val title: String,
        val tracks: List<Track> = emptyList(),
        val coverPath: String? = null,
        val createdAtMs: Long = 0L,
    ) {
        /** A custom cover wins; otherwise the first track's cover. */
        fun toPlaylist(): Playlist =
            Playlist(id, title, coverPath ?: tracks.firstOrNull()?.coverUrl, tracks.size, MusicSourceType.BILIBILI)
    }

    private val key = stringPreferencesKey("playlists")

    // Each call reads the current stored value once, and nothing is cached.
    suspend fun list(): List<LocalPlaylist> =
        parseJsonList(context.localPlStore.data.first()[key]) { it.toLocalPlaylist() }

    suspend fun listNonEmpty(): List<LocalPlaylist> = list().filter { it.tracks.isNotEmpty() }

    // An unknown id yields an empty list rather than null.
    suspend fun tracks(playlistId: String): List<Track> =
        list().firstOrNull { it.id == playlistId }?.tracks.orEmpty()

    /** Creates a playlist and returns its id. */
    suspend fun create(title: String): String {
        val now = System.currentTimeMillis()
        // With now = 1000 the id is local-1000; if that id is taken, the loop inside the edit
        // extends it to local-1000_ and so on.
        var id = "local-$now"
        update { all ->
            while (all.any { it.id == id }) id += "_"
            // The title is trimmed, and a blank one falls back to DEFAULT_TITLE.
            all + LocalPlaylist(id, title.trim().ifBlank { DEFAULT_TITLE }, createdAtMs = now)
        }
        return id
    }

    suspend fun rename(playlistId: String, title: String) {
        // Blank titles are ignored, so renaming never empties a title.
        if (title.isBlank()) return
        update { all -> all.map { if (it.id == playlistId) it.copy(title = title.trim()) else it } }
    }

    suspend fun delete(playlistId: String) {
        update { all -> all.filterNot { it.id == playlistId } }
    }

    /** Appends the track; false when the playlist is missing or already holds the track. */
    suspend fun addTrack(playlistId: String, track: Track): Boolean {
        // This is set inside the update lambda, so it reflects the list that was actually stored.
        var added = false
        update { all ->
            all.map { pl ->
                if (pl.id != playlistId || pl.tracks.any { it.id == track.id }) pl
                else pl.copy(tracks = pl.tracks + track).also { added = true }
            }
        }
        return added
    }

    suspend fun removeTrack(playlistId: String, trackId: String) {
        // Every entry with that track id is dropped from the playlist.
        update { all -> all.map { pl -> if (pl.id == playlistId) pl.copy(tracks = pl.tracks.filterNot { it.id == trackId }) else pl } }
    }

    suspend fun setCover(playlistId: String, path: String?) {
        // A null path is written as an empty string and read back as null.
        update { all -> all.map { if (it.id == playlistId) it.copy(coverPath = path) else it } }
    }

    /**
     * Drops empty playlists left behind without a name of their own (blank or the default title);
     * with keepNamed false every empty playlist goes. Returns how many were removed.
     */
    suspend fun purgeEmptyJunk(keepNamed: Boolean): Int {
        var removed = 0
        update { all ->
            all.filterNot { pl ->
                (pl.tracks.isEmpty() && (!keepNamed || pl.title.isBlank() || pl.title == DEFAULT_TITLE)).also { if (it) removed++ }
            }
        }
        return removed
    }

    private suspend fun update(change: (List<LocalPlaylist>) -> List<LocalPlaylist>) {
        context.localPlStore.edit { prefs ->
            val all = parseJsonList(prefs[key]) { it.toLocalPlaylist() }
            prefs[key] = toJsonList(change(all)) { it.toJson() }
        }
    }

    private fun LocalPlaylist.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("coverPath", coverPath ?: "")
        .put("createdAtMs", createdAtMs)
        .put("tracks", JSONArray().apply { tracks.forEach { put(it.toJson()) } })

    private fun JSONObject.toLocalPlaylist(): LocalPlaylist? {
        // Entries without a non-blank id map to null.
        val id = optString("id", "")
        if (id.isBlank()) return null
        // Tracks are parsed by turning the nested array back into text for parseJsonList, and a
        // missing array passes null.
        return LocalPlaylist(
            id = id,
            title = optString("title", ""),
            tracks = parseJsonList(optJSONArray("tracks")?.toString()) { it.toTrack() },
            coverPath = optString("coverPath", "").ifBlank { null },
            createdAtMs = optLong("createdAtMs", 0L),
        )
    }

    private companion object {
        /**
         * Used both for new playlists without a title and to spot leftovers in purgeEmptyJunk.
         */
        const val DEFAULT_TITLE = "新建歌单"
    }
}
