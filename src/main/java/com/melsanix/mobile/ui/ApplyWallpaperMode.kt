package com.melsanix.mobile.ui

import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.data.WallpaperMode

/**
 * Stores the chosen mode and suspends until the ThemePrefs call returns.
 */
internal suspend fun applyWallpaperMode(mode: WallpaperMode) {
    MelsanixApp.instance.themePrefs.setWallpaperMode(mode)
    // A picked picture wins over every mode while it is stored: 每日随机 lets it go.
    if (mode == WallpaperMode.Daily) clearWallpaper()
}
