/*
 * Keeps "not interested" tracks as one JSON string under a single key in a preferences DataStore.
 * Every read parses that string again, and add and remove rewrite it through one shared update
 * step.
 */
package com.melsanix.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.melsanix.mobile.domain.Track
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.notInterestedStore: DataStore<Preferences> by preferencesDataStore(name = "melsanix_not_interested")

/** Tracks marked "not interested" (newest first); undo removes one again. */
class NotInterestedStore(private val context: Context) {

    private val key = stringPreferencesKey("tracks")

    val tracksFlow: Flow<List<Track>> = context.notInterestedStore.data.map { read(it[key]) }

    // Takes only the current snapshot rather than observing changes like tracksFlow.
    suspend fun tracks(): List<Track> = read(context.notInterestedStore.data.first()[key])

    suspend fun ids(): Set<String> = tracks().map { it.id }.toSet()

    suspend fun add(track: Track) {
        // An already stored id is moved to the front instead of duplicated: adding B to [A, B, C]
        // gives [B, A, C].
        update { all -> listOf(track) + all.filterNot { it.id == track.id } }
    }

    suspend fun remove(trackId: String) {
        update { all -> all.filterNot { it.id == trackId } }
    }

    private suspend fun update(change: (List<Track>) -> List<Track>) {
        // Reading and writing inside one edit block means concurrent add and remove calls cannot
        // overwrite each other's changes.
        context.notInterestedStore.edit { prefs -> prefs[key] = toJsonList(change(read(prefs[key]))) { it.toJson() } }
    }

    private fun read(text: String?): List<Track> = parseJsonList(text) { it.toTrack() }
}
