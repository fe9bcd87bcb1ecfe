package com.melsanix.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Delegate keeps one DataStore per process; renaming the file abandons stored data.
 */
private val Context.musicInterestPool: DataStore<Preferences> by preferencesDataStore(name = "melsanix_music_interest_pool")
