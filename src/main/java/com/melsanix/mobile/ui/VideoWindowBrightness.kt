package com.melsanix.mobile.ui

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.flow.StateFlow

// How many shown videos hold the window's brightness, and the brightness it had before the first of them.
private var holders = 0
private var brightnessBefore = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE

/**
 * While a video shows (now playing in video mode, fullscreen), the window takes [brightness]; when the last of them
 * closes, the window gets back the brightness it had.
 */
@Composable
internal fun VideoWindowBrightness(brightness: StateFlow<Float>) {
    val window = (LocalContext.current as? Activity)?.window ?: return
    val level by brightness.collectAsState()
    DisposableEffect(window) {
        if (holders++ == 0) brightnessBefore = window.attributes.screenBrightness
        onDispose {
            if (--holders == 0) window.attributes = window.attributes.apply { screenBrightness = brightnessBefore }
        }
    }
    LaunchedEffect(window, level) {
        window.attributes = window.attributes.apply { screenBrightness = level }
    }
}
