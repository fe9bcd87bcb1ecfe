/*
 * Draws the color theme section as a ColorThemeRow for each ColorTheme entry, in enum declaration
 * order. A row is selected when its theme equals settings.colorTheme, and taps are forwarded to
 * onColorTheme.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.data.ColorTheme
import com.melsanix.mobile.data.ThemeSettings
import com.melsanix.mobile.ui.components.SectionTitle

internal class ColorThemeItem(
    internal val settings: ThemeSettings,
    internal val onColorTheme: (ColorTheme) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
            SectionTitle("主题色")
            Spacer(Modifier.height(10.dp))
            val currentSettings = settings
            for (theme in ColorTheme.entries) {
                val selected = currentSettings.colorTheme == theme
                // Keying on both the callback and the theme gives each row a stable click lambda,
                // which is rebuilt only when onColorTheme or the row's theme changes.
                val onClick = remember(onColorTheme, theme) { { onColorTheme(theme) } }
                ColorThemeRow(theme, selected, onClick)
                Spacer(Modifier.height(8.dp))
            }
    }
}
