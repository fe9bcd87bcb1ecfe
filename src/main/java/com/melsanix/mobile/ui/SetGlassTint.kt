/*
 * Passes the tint unchanged, with no range check, to the app-wide themePrefs.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.MelsanixApp

internal suspend fun setGlassTint(tint: Float) {
    MelsanixApp.instance.themePrefs.setGlassTint(tint)
}
