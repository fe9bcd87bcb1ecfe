package com.melsanix.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one store per process; renaming orphans saved data.
 */
internal val Context.musicTasteStore: DataStore<Preferences> by preferencesDataStore(name = "melsanix_music_taste")
