/*
 * Stores liked tracks as one JSON string in a Preferences DataStore, pairing each track with the
 * time it was liked. Every write goes through update, which parses, changes and rewrites the list
 * in one edit. Reads parse a snapshot taken with first().
 */
package com.melsanix.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONObject

internal val Context.likedStore: DataStore<Preferences> by preferencesDataStore(name = "melsanix_liked")

/** Liked tracks ("local-liked"), newest first, each with the time it was liked. */
class LikedStore(private val context: Context) {

    data class Interaction(val track: Track, val likedAtMs: Long)

    private val key = stringPreferencesKey("liked")
    private val coverKey = stringPreferencesKey("cover")

    // Recomputed from the stored JSON on each store emission.
    val ids: Flow<Set<String>> = context.likedStore.data.map { prefs -> read(prefs[key]).map { it.track.id }.toSet() }

    suspend fun interactions(): List<Interaction> = read(context.likedStore.data.first()[key])

    suspend fun tracks(): List<Track> = interactions().map { it.track }

    suspend fun isLiked(trackId: String): Boolean = interactions().any { it.track.id == trackId }

    suspend fun add(track: Track, nowMs: Long = System.currentTimeMillis()) {
        // Liking a track again moves it to the front with the new time, and the filter keeps each
        // id stored once.
        update { all -> listOf(Interaction(track, nowMs)) + all.filterNot { it.track.id == track.id } }
    }

    suspend fun remove(trackId: String) {
        update { all -> all.filterNot { it.track.id == trackId } }
    }

    /** Likes or unlikes; returns true when the track is liked afterwards. */
    suspend fun toggle(track: Track): Boolean {
        val liked = isLiked(track.id)
        if (liked) remove(track.id) else add(track)
        return !liked
    }

    /** Puts [track] where [oldId] was, keeping the time that one was liked. */
    suspend fun replace(oldId: String, track: Track) {
        // Any existing entry with the new track's id is dropped first, so replace(B, C2), where C2
        // has C's id, turns [A, B, C] into [A, C2] with B's time.
        update { all -> all.filterNot { it.track.id == track.id }.map { if (it.track.id == oldId) Interaction(track, it.likedAtMs) else it } }
    }

    suspend fun setCover(path: String?) {
        // Clearing the cover lets toPlaylist fall back to the first track's cover.
        context.likedStore.edit { prefs -> if (path == null) prefs.remove(coverKey) else prefs[coverKey] = path }
    }

    suspend fun toPlaylist(): Playlist {
        // One snapshot feeds both the tracks and the cover, so they match each other.
        val prefs = context.likedStore.data.first()
        val tracks = read(prefs[key]).map { it.track }
        return Playlist("local-liked", "我喜欢的音乐", prefs[coverKey] ?: tracks.firstOrNull()?.coverUrl, tracks.size)
    }

    // Reading, changing and writing happen in one edit block, so the change sees the value stored
    // at that moment.
    private suspend fun update(change: (List<Interaction>) -> List<Interaction>) {
        context.likedStore.edit { prefs ->
            prefs[key] = toJsonList(change(read(prefs[key]))) { JSONObject().put("track", it.track.toJson()).put("likedAtMs", it.likedAtMs) }
        }
    }

    // Entries without a track object map to null in the lambda.
    private fun read(text: String?): List<Interaction> = parseJsonList(text) { o ->
        o.optJSONObject("track")?.toTrack()?.let { Interaction(it, o.optLong("likedAtMs", 0L)) }
    }
}
