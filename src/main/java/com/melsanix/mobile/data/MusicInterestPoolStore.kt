/*
 * Keeps the pool of song interest seeds as a single JSON string in a preferences DataStore.
 * support and remove both go through update, which reads the stored list, applies a change and
 * writes the result back inside one edit call, while seeds reads a one-time snapshot.
 */
package com.melsanix.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.melsanix.mobile.domain.MusicDiscovery
import com.melsanix.mobile.domain.MusicPoolSeed
import com.melsanix.mobile.domain.Track
import kotlinx.coroutines.flow.first
import org.json.JSONObject

private val Context.musicInterestPool: DataStore<Preferences> by preferencesDataStore(name = "melsanix_music_interest_pool")

/** Songs the user has shown interest in (by song key), newest support first, capped at [MAX]. */
class MusicInterestPoolStore(private val context: Context) {

    private val key = stringPreferencesKey("seeds")

    suspend fun seeds(): List<MusicPoolSeed> = read(context.musicInterestPool.data.first()[key])

    /** Adds the track's song, or refreshes its support time when the song is already in the pool. */
    suspend fun support(track: Track, atMs: Long = System.currentTimeMillis()) {
        val songKey = MusicDiscovery.songKey(track)
        if (songKey.isBlank()) return
        // The new seed goes first and any older entry with the same song key is filtered out, so
        // each song appears once; take(MAX) then drops the tail, e.g. a new song added to a full
        // pool of 300 pushes out the last entry.
        update { all -> (listOf(MusicPoolSeed(songKey, track, atMs)) + all.filterNot { it.songKey == songKey }).take(MAX) }
    }

    suspend fun remove(songKey: String) {
        update { all -> all.filterNot { it.songKey == songKey } }
    }

    private suspend fun update(change: (List<MusicPoolSeed>) -> List<MusicPoolSeed>) {
        // Reading from prefs inside edit keeps the read, change and write together as a single
        // DataStore edit.
        context.musicInterestPool.edit { prefs ->
            prefs[key] = toJsonList(change(read(prefs[key]))) {
                JSONObject().put("songKey", it.songKey).put("track", it.track.toJson()).put("supportedAtMs", it.supportedAtMs)
            }
        }
    }

    // A missing track object gives null for that entry, a missing songKey reads as empty and a
    // missing time as 0.
    private fun read(text: String?): List<MusicPoolSeed> = parseJsonList(text) { o ->
        o.optJSONObject("track")?.toTrack()?.let { MusicPoolSeed(o.optString("songKey", ""), it, o.optLong("supportedAtMs", 0L)) }
    }

    private companion object {
        const val MAX = 300
    }
}
