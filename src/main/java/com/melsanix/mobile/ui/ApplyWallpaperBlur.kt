/*
 * Hands the blur value to the app-wide themePrefs, unchanged and unchecked.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.MelsanixApp

internal suspend fun applyWallpaperBlur(blur: Float) {
    MelsanixApp.instance.themePrefs.setWallpaperBlur(blur)
}
