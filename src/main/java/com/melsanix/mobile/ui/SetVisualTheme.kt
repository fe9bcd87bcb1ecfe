/*
 * Forwards the visual theme to the app-wide themePrefs, suspending until that call returns.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.data.VisualTheme

internal suspend fun setVisualTheme(theme: VisualTheme) {
    MelsanixApp.instance.themePrefs.setVisualTheme(theme)
}
