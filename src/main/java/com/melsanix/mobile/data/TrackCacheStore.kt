package com.melsanix.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The name picks the file on disk, so renaming it starts empty.
 */
private val Context.trackCacheStore: DataStore<Preferences> by preferencesDataStore(name = "melsanix_track_cache_index")
