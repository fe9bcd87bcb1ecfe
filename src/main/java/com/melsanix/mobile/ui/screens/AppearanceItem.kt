/*
 * Draws the appearance section of a settings list as one selectable row per AppearanceMode,
 * highlighting the mode held in settings and passing taps to onAppearance. The highlight only
 * moves once the caller passes in updated settings.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.data.AppearanceMode
import com.melsanix.mobile.data.ThemeSettings
import com.melsanix.mobile.ui.components.SectionTitle

internal class AppearanceItem(
    internal val settings: ThemeSettings,
    internal val onAppearance: (AppearanceMode) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
            SectionTitle("外观形态")
            Spacer(Modifier.height(10.dp))
            val currentSettings = settings
            for (mode in AppearanceMode.entries) {
                val label = mode.label
                val selected = currentSettings.appearance == mode
                // Remembered per callback and mode, so each row keeps its click lambda across
                // recompositions.
                val onClick = remember(onAppearance, mode) { { onAppearance(mode) } }
                SelectRow(label, "", selected, onClick)
                // Every row is followed by this spacer, including the last, so the section ends
                // with an 8dp gap.
                Spacer(Modifier.height(8.dp))
            }
    }
}
