/*
 * Suspends while handing the liquid appearance to themePrefs on the single MelsanixApp.instance
 * shared by callers.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.data.LiquidAppearance

internal suspend fun setLiquidAppearance(appearance: LiquidAppearance) {
    MelsanixApp.instance.themePrefs.setLiquidAppearance(appearance)
}
