/*
 * Delegates to themePrefs.clearWallpaper; the Daily mode switch and successful daily rolls call
 * it.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.MelsanixApp

internal suspend fun clearWallpaper() {
    MelsanixApp.instance.themePrefs.clearWallpaper()
}
