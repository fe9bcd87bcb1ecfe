/*
 * Pins the wallpaper now shown through themePrefs, then confirms it with flashSnack, handing on
 * the snackbar, scope, job holder, accessibility manager and view model unchanged.
 */
package com.melsanix.mobile.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.AccessibilityManager
import com.melsanix.mobile.MelsanixApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Wallpaper actions that report their outcome in a snackbar.
internal suspend fun pinCurrentWallpaper(
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
    snackJob: MutableState<Job?>,
    accessibility: AccessibilityManager?,
    vm: AppViewModel,
) {
    MelsanixApp.instance.themePrefs.pinCurrentWallpaper()
    // Shown once the pin call returns; no result from it is checked.
    flashSnack(snackbar, scope, snackJob, accessibility, vm, "已固定这张壁纸")
}
