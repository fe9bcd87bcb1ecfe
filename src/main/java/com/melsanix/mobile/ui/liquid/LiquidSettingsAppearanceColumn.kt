/*
 * Lists every AppearanceMode entry as a tappable navigation row, marks the selected mode with a
 * dot and separates rows with inset dividers.
 */
package com.melsanix.mobile.ui.liquid

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.melsanix.mobile.data.AppearanceMode
import com.melsanix.mobile.data.ThemeSettings
import com.melsanix.mobile.ui.theme.LiquidTokens

internal class LiquidSettingsAppearanceColumn(
    val onAppearance: (AppearanceMode) -> Unit,
    val settings: ThemeSettings,
    val tokens: LiquidTokens,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Entry order fixes row order; each row builds a LiquidSettingsSelectedMark for its own
        // mode and calls it at once, and a tap reports that mode through onAppearance.
        AppearanceMode.entries.forEachIndexed { index, mode ->
            LiquidNavRow(
                mode.label,
                onClick = { onAppearance(mode) },
                trailing = { LiquidSettingsSelectedMark(settings, mode, tokens)() },
            )
            // Divider between rows, not after the last one
            if (index != AppearanceMode.entries.lastIndex) {
                InsetDivider.text()
            }
        }
    }
}
