/*
 * Asks themePrefs to roll a new daily wallpaper and branches on the Boolean it returns: true
 * clears the picked wallpaper, false flashes a try-later snackbar.
 */
package com.melsanix.mobile.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.AccessibilityManager
import com.melsanix.mobile.MelsanixApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun rollDailyWallpaper(
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
    snackJob: MutableState<Job?>,
    accessibility: AccessibilityManager?,
    vm: AppViewModel,
) {
    val ok = MelsanixApp.instance.themePrefs.rollNewDailyWallpaper()
    // The new daily picture shows only once a picked one gives way.
    if (ok) clearWallpaper()
    // Success stays silent, so the snackbar appears only on failure.
    if (!ok) {
        flashSnack(snackbar, scope, snackJob, accessibility, vm, "换图失败，稍后再试")
    }
}
