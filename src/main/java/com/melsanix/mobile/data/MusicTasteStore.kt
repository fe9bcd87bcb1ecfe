/*
 * Keeps the user's music taste in a Preferences DataStore and exposes it as a Flow of MusicTaste.
 * Reads fill absent keys with defaults, and writes go through edit transactions. get takes one
 * snapshot of that flow.
 */
package com.melsanix.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.melsanix.mobile.domain.TasteMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate yields a single DataStore per Context for this file name.
 */
internal val Context.musicTasteStore: DataStore<Preferences> by preferencesDataStore(name = "melsanix_music_taste")

/** The taste chosen by the user: preferred topics and the taste mode. */
class MusicTasteStore(private val context: Context) {

    private val topicsKey = stringSetPreferencesKey("topics")
    private val configuredKey = booleanPreferencesKey("configured")
    private val modeKey = stringPreferencesKey("mode")

    // Missing keys fall back to an empty topic set and configured false, while a missing mode is
    // passed as null to TasteMode.of.
    val flow: Flow<MusicTaste> = context.musicTasteStore.data.map { prefs ->
        MusicTaste(
            preferredTopics = prefs[topicsKey].orEmpty(),
            configured = prefs[configuredKey] ?: false,
            mode = TasteMode.of(prefs[modeKey]),
        )
    }

    // Suspends until the current stored value is emitted, then stops collecting.
    suspend fun get(): MusicTaste = flow.first()

    /** Saving topics marks the taste as configured, even with an empty set. */
    suspend fun setTopics(topics: Set<String>) {
        // Both keys change in one edit, so readers never see new topics without the configured
        // flag.
        context.musicTasteStore.edit {
            it[topicsKey] = topics
            it[configuredKey] = true
        }
    }

    suspend fun setMode(mode: TasteMode) {
        // Stores the enum name, which TasteMode.of must parse back when read.
        context.musicTasteStore.edit { it[modeKey] = mode.name }
    }
}
