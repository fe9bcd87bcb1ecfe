/*
 * Keeps an index of cached tracks as one JSON array string under a single preferences key, apart
 * from the cached files themselves. Every read parses the whole list. Every write goes through
 * update, which reads, changes and rewrites the list inside one DataStore edit; remove and clear
 * also delete the listed files.
 */
package com.melsanix.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.melsanix.mobile.domain.Track
import kotlinx.coroutines.flow.first
import org.json.JSONObject

private val Context.trackCacheStore: DataStore<Preferences> by preferencesDataStore(name = "melsanix_track_cache_index")

/** Index of tracks cached on disk: which file holds a track and when it was cached. */
class TrackCacheStore(private val context: Context) {

    // filePath is blank when no file is recorded, and sizeBytes is what totalBytes sums.
    data class CachedTrack(
        val track: Track,
        val cachedAtMs: Long,
        val filePath: String = "",
        val sizeBytes: Long = 0L,
    )

    private val key = stringPreferencesKey("cached")

    suspend fun list(): List<CachedTrack> = read(context.trackCacheStore.data.first()[key])

    suspend fun get(trackId: String): CachedTrack? = list().firstOrNull { it.track.id == trackId }

    suspend fun put(entry: CachedTrack) {
        // Replaces any entry with the same track id and appends the new one last, so each id
        // appears at most once.
        update { all -> all.filterNot { it.track.id == entry.track.id } + entry }
    }

    /** Drops the entry and deletes its file; returns the removed entry. */
    suspend fun remove(trackId: String): CachedTrack? {
        val entry = get(trackId) ?: return null
        // The index entry is dropped first, then the file is deleted; the delete result is not
        // checked.
        update { all -> all.filterNot { it.track.id == trackId } }
        if (entry.filePath.isNotBlank()) java.io.File(entry.filePath).delete()
        return entry
    }

    suspend fun clear() {
        // Files are deleted from a separate read before the index is emptied.
        list().forEach { if (it.filePath.isNotBlank()) java.io.File(it.filePath).delete() }
        update { emptyList() }
    }

    suspend fun totalBytes(): Long = list().sumOf { it.sizeBytes }

    // The read, change and write happen inside one edit, so concurrent puts and removes through
    // this store do not overwrite each other's changes.
    private suspend fun update(change: (List<CachedTrack>) -> List<CachedTrack>) {
        context.trackCacheStore.edit { prefs ->
            prefs[key] = toJsonList(change(read(prefs[key]))) {
                JSONObject().put("track", it.track.toJson()).put("cachedAtMs", it.cachedAtMs)
                    .put("filePath", it.filePath).put("sizeBytes", it.sizeBytes)
            }
        }
    }

    private fun read(text: String?): List<CachedTrack> = parseJsonList(text) { o ->
        o.optJSONObject("track")?.toTrack()?.let {
            // Missing fields default to 0 or an empty path, and an object without a readable track
            // makes the lambda yield null.
            CachedTrack(it, o.optLong("cachedAtMs", 0L), o.optString("filePath", ""), o.optLong("sizeBytes", 0L))
        }
    }
}
