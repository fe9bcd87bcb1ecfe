/*
 * Records in the app-wide player preferences that the guide was seen for the current gesture mode.
 */
package com.melsanix.mobile.ui

import androidx.compose.runtime.State
import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.data.PlayerSettings

internal suspend fun markGestureGuideSeen(playerSettings: State<PlayerSettings>) {
    // The gesture mode is read from the settings state at call time, not when the caller captured
    // it.
    MelsanixApp.instance.playerPrefs.setGuideSeenForMode(playerSettings.value.gestureMode, true)
}
