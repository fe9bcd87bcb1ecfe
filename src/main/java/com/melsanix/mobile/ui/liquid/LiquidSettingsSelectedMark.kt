/*
 * Renders an accent-coloured dot when the mode this mark was built for equals the stored
 * appearance, and renders nothing otherwise.
 */
package com.melsanix.mobile.ui.liquid

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melsanix.mobile.data.AppearanceMode
import com.melsanix.mobile.data.ThemeSettings
import com.melsanix.mobile.ui.theme.LiquidTokens

/** Dot shown next to the appearance mode that is currently selected. */
internal class LiquidSettingsSelectedMark(
    val settings: ThemeSettings,
    val mode: AppearanceMode,
    val tokens: LiquidTokens,
) {

    @Composable
    operator fun invoke() {
        // Compares against the settings captured at construction, so the dot moves only when a new
        // instance gets newer settings.
        if (settings.appearance == mode) {
            Text("●", color = tokens.accent)
        }
    }
}
