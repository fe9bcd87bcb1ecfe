package com.melsanix.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore per file; two on the same file throw.
 */
private val Context.notInterestedStore: DataStore<Preferences> by preferencesDataStore(name = "melsanix_not_interested")
