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
import com.melsanix.mobile.data.ColorTheme
import com.melsanix.mobile.data.ThemeSettings
import com.melsanix.mobile.ui.components.SectionTitle

/**
 * Draws the color theme section as one lazy list item, with a ColorThemeRow for each ColorTheme
 * entry.
 */
internal class ColorThemeItem(
    internal val settings: ThemeSettings,
    internal val onColorTheme: (ColorTheme) -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    public override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // Skip when nothing changed and the composer allows skipping
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // The key and label only identify this item in a trace.
                traceEventStart(1105132644, changed, -1, "com.melsanix.mobile.ui.screens.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:151)")
            }
            SectionTitle("主题色", null, null, composer, 6, 6)
            Spacer(Modifier.height(10.dp), composer, 6)
            val currentSettings = settings
            for (theme in ColorTheme.entries) {
                // Every row is compared against the same settings snapshot.
                val selected = currentSettings.colorTheme == theme
                composer.startReplaceGroup(-429581597)
                // Both changed() calls must run (non-short-circuit or), because each records its
                // argument for the next comparison.
                val invalid = composer.changed(onColorTheme) or composer.changed(theme)
                var it = composer.rememberedValue()
                if (invalid || it === Composer.Companion.Empty) {
                    val callback = { onColorTheme(theme) }
                    composer.updateRememberedValue(callback)
                    it = callback
                }
                val onClick = it as () -> Unit
                composer.endReplaceGroup()
                // ColorThemeRow receives the theme itself rather than a label, unlike the other
                // sections.
                ColorThemeRow(theme, selected, onClick, composer, 0)
                Spacer(Modifier.height(8.dp), composer, 6)
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
