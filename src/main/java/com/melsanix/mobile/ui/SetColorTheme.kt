/*
 * Forwards the chosen color theme to the app-wide themePrefs, suspending meanwhile.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.data.ColorTheme

internal suspend fun setColorTheme(theme: ColorTheme) {
    MelsanixApp.instance.themePrefs.setColorTheme(theme)
}
