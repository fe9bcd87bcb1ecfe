package com.melsanix.mobile.ui

import com.melsanix.mobile.MelsanixApp

// Wallpaper controls forward into [ThemePrefs].
internal suspend fun applyWallpaperDim(dim: Float) {
    // The dim value passes through unchanged; no range check happens here.
    MelsanixApp.instance.themePrefs.setWallpaperDim(dim)
}
