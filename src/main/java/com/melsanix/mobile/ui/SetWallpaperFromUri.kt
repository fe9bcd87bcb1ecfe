/*
 * Hands the URI string, unparsed and unchecked here, to the app-wide themePrefs.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.MelsanixApp

internal suspend fun setWallpaperFromUri(uri: String) {
    MelsanixApp.instance.themePrefs.setWallpaperFromUri(uri)
}
