package com.melsanix.mobile.ui

import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.data.AppearanceMode

/**
 * Suspending wrapper; every caller shares the single MelsanixApp.instance preference store.
 */
internal suspend fun setAppearance(mode: AppearanceMode) {
    MelsanixApp.instance.themePrefs.setAppearance(mode)
}
