/*
 * Asks themePrefs to save the current wallpaper to the gallery and reports the Boolean outcome in
 * a snackbar either way.
 */
package com.melsanix.mobile.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.AccessibilityManager
import com.melsanix.mobile.MelsanixApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun saveWallpaperToGallery(
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
    snackJob: MutableState<Job?>,
    accessibility: AccessibilityManager?,
    vm: AppViewModel,
) {
    val ok = MelsanixApp.instance.themePrefs.saveCurrentWallpaperToGallery()
    // One of two messages is chosen: saved-to-album when ok is true, save-failed otherwise; the
    // other arguments pass through unchanged.
    flashSnack(
        snackbar, scope, snackJob, accessibility, vm,
        if (ok) "已存到相册" else "保存失败",
    )
}
