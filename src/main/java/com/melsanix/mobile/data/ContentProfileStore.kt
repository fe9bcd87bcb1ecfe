/*
 * Caches parsed content profiles in a preferences DataStore keyed by track id, storing each
 * profile's topic keys as one comma-joined string. put parses and writes a profile, and get reads
 * the current snapshot and splits the string back into a set.
 */
package com.melsanix.mobile.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.melsanix.mobile.domain.ContentProfile
import com.melsanix.mobile.domain.ContentProfileParser
import com.melsanix.mobile.domain.Track
import kotlinx.coroutines.flow.first

private val Context.contentProfileStore by preferencesDataStore(name = "melsanix_content_profiles")

/** Parsed content profiles, kept per track id so later ranking need not parse again. */
class ContentProfileStore(private val context: Context) {

    // Returns null when the id has no entry. Blank pieces are dropped, so "a,,b" yields {a, b} and
    // an empty string yields an empty set.
    suspend fun get(trackId: String): ContentProfile? =
        context.contentProfileStore.data.first()[stringPreferencesKey(trackId)]
            ?.let { ContentProfile(it.split(',').filter { k -> k.isNotBlank() }.toSet()) }

    /** Parses and keeps the track's profile; returns it. */
    suspend fun put(track: Track): ContentProfile {
        val profile = ContentProfileParser.profileFromTrack(track)
        // Overwrites any earlier profile stored under the same track id.
        context.contentProfileStore.edit { it[stringPreferencesKey(track.id)] = profile.topicKeys.joinToString(",") }
        return profile
    }
}
