package com.melsanix.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Keep this the only DataStore for this file; duplicate instances fail.
 */
internal val Context.likedStore: DataStore<Preferences> by preferencesDataStore(name = "melsanix_liked")
