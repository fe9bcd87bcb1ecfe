package com.melsanix.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.melsanix.mobile.domain.Track
import kotlinx.coroutines.flow.first

private val Context.recentStore: DataStore<Preferences> by preferencesDataStore(name = "melsanix_recent")

/** Recently played tracks (oldest first, like the session list) and the last position of each. */
class RecentStore(private val context: Context) {

    private val key = stringPreferencesKey("tracks")

    suspend fun tracks(): List<Track> = parseJsonList(context.recentStore.data.first()[key]) { it.toTrack() }

    /** Moves the track to the end; the list keeps the newest [MAX] plays. */
    suspend fun add(track: Track) {
        update { all -> (all.filterNot { it.id == track.id } + track).takeLast(MAX) }
    }

    suspend fun remove(trackId: String) {
        update { all -> all.filterNot { it.id == trackId } }
        context.recentStore.edit { it.remove(positionKey(trackId)) }
    }

    /** Puts [track] where [oldId] was played; the old track's position goes with it. */
    suspend fun replace(oldId: String, track: Track) {
        update { all -> all.filterNot { it.id == track.id }.map { if (it.id == oldId) track else it } }
        context.recentStore.edit { it.remove(positionKey(oldId)) }
    }

    suspend fun clear() {
        context.recentStore.edit { it.clear() }
    }

    suspend fun savePosition(trackId: String, positionMs: Long) {
        context.recentStore.edit { it[positionKey(trackId)] = positionMs.coerceAtLeast(0L) }
    }

    suspend fun position(trackId: String): Long = context.recentStore.data.first()[positionKey(trackId)] ?: 0L

    private fun positionKey(trackId: String) = longPreferencesKey("pos_$trackId")

    private suspend fun update(change: (List<Track>) -> List<Track>) {
        context.recentStore.edit { prefs ->
            prefs[key] = toJsonList(change(parseJsonList(prefs[key]) { it.toTrack() })) { it.toJson() }
        }
    }

    private companion object {
        const val MAX = 200
    }
}
