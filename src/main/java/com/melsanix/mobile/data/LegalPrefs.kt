/*
 * Declares a Context extension giving a Preferences DataStore kept in its own named file.
 */
package com.melsanix.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.legalPrefsStore: DataStore<Preferences> by preferencesDataStore(name = "melsanix_legal_prefs")
