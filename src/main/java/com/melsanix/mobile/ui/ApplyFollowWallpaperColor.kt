/*
 * Hands the follow-color flag to the app-wide themePrefs, suspending meanwhile.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.MelsanixApp

internal suspend fun applyFollowWallpaperColor(follow: Boolean) {
    MelsanixApp.instance.themePrefs.setFollowWallpaperColor(follow)
}
