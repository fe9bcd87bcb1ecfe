package com.melsanix.mobile.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore per file; duplicate instances throw.
 */
private val Context.contentProfileStore by preferencesDataStore(name = "melsanix_content_profiles")
