/*
 * Draws the visual theme section as one SelectRow per VisualTheme, in enum declaration order. The
 * entry equal to settings.visualTheme is shown as selected, and taps are reported to
 * onVisualTheme.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.data.ThemeSettings
import com.melsanix.mobile.data.VisualTheme
import com.melsanix.mobile.ui.components.SectionTitle

internal class VisualThemeItem(
    internal val settings: ThemeSettings,
    internal val onVisualTheme: (VisualTheme) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
            SectionTitle("主题")
            Spacer(Modifier.height(10.dp))
            val currentSettings = settings
            for (theme in VisualTheme.entries) {
                val label = theme.label
                val selected = currentSettings.visualTheme == theme
                // Keyed on onVisualTheme and theme, so the cached lambda is replaced when the
                // parent passes a different callback instead of calling the old one.
                val onClick = remember(onVisualTheme, theme) { { onVisualTheme(theme) } }
                SelectRow(label, "", selected, onClick)
                Spacer(Modifier.height(8.dp))
            }
    }
}
