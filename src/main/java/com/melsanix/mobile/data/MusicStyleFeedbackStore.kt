package com.melsanix.mobile.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore per process for this file name.
 */
internal val Context.musicStyleFeedbackStore by preferencesDataStore(name = "melsanix_music_style_feedback")
