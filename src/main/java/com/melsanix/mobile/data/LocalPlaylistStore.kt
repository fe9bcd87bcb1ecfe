package com.melsanix.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate creates one instance per process, shared by every Context.
 */
internal val Context.localPlStore: DataStore<Preferences> by preferencesDataStore(name = "melsanix_local_playlists")
