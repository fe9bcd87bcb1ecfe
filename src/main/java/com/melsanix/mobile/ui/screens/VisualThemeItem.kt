package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.data.ThemeSettings
import com.melsanix.mobile.data.VisualTheme
import com.melsanix.mobile.ui.components.SectionTitle

/**
 * Draws the visual theme section as one lazy list item. Rows follow the declaration order of
 * VisualTheme.entries.
 */
internal class VisualThemeItem(
    internal val settings: ThemeSettings,
    internal val onVisualTheme: (VisualTheme) -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    public override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // Skip when nothing changed and the composer allows skipping
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1697218214, changed, -1, "com.melsanix.mobile.ui.screens.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:123)")
            }
            SectionTitle("主题", null, null, composer, 6, 6)
            Spacer(Modifier.height(10.dp), composer, 6)
            val currentSettings = settings
            for (theme in VisualTheme.entries) {
                val label = theme.label
                val selected = currentSettings.visualTheme == theme
                composer.startReplaceGroup(-429612796)
                // Both changed() calls must run (non-short-circuit or), because each stores its
                // argument for the next comparison.
                val invalid = composer.changed(onVisualTheme) or composer.changed(theme)
                var it = composer.rememberedValue()
                // Empty means this slot has never been written, so the callback is created on the
                // first composition even when nothing changed.
                if (invalid || it === Composer.Companion.Empty) {
                    val callback = { onVisualTheme(theme) }
                    composer.updateRememberedValue(callback)
                    it = callback
                }
                val onClick = it as () -> Unit
                composer.endReplaceGroup()
                // Visual themes have no subtitle, so an empty string is passed.
                SelectRow(label, "", selected, onClick, composer, 48)
                Spacer(Modifier.height(8.dp), composer, 6)
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
