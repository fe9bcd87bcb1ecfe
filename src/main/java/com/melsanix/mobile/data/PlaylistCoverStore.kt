package com.melsanix.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.melsanix.mobile.domain.Playlist
import kotlinx.coroutines.flow.first

private val Context.playlistCoverStore: DataStore<Preferences> by preferencesDataStore(name = "melsanix_playlist_covers")

/** Custom covers chosen for any playlist id (local, liked or a Bilibili folder). */
class PlaylistCoverStore(private val context: Context) {

    suspend fun set(playlistId: String, path: String?) {
        val key = stringPreferencesKey(playlistId)
        context.playlistCoverStore.edit { if (path == null) it.remove(key) else it[key] = path }
    }

    suspend fun get(playlistId: String): String? = context.playlistCoverStore.data.first()[stringPreferencesKey(playlistId)]

    /** The playlist with its custom cover, when one is set. */
    suspend fun apply(playlist: Playlist): Playlist = get(playlist.id)?.let { playlist.copy(coverUrl = it) } ?: playlist
}
