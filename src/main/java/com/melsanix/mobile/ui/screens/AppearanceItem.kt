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
import com.melsanix.mobile.data.AppearanceMode
import com.melsanix.mobile.data.ThemeSettings
import com.melsanix.mobile.ui.components.SectionTitle

/**
 * Draws the appearance section as one lazy list item, with a row for each AppearanceMode entry.
 */
internal class AppearanceItem(
    internal val settings: ThemeSettings,
    internal val onAppearance: (AppearanceMode) -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    public override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // Skip when nothing changed and the composer allows skipping
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            // Reuses this item's previous output without running the body.
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1401175429, changed, -1, "com.melsanix.mobile.ui.screens.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:137)")
            }
            SectionTitle("外观形态", null, null, composer, 6, 6)
            Spacer(Modifier.height(10.dp), composer, 6)
            val currentSettings = settings
            for (mode in AppearanceMode.entries) {
                val label = mode.label
                val selected = currentSettings.appearance == mode
                // A group per iteration keeps each row's remembered callback in its own slot.
                // Every pass of the loop reuses the same key.
                composer.startReplaceGroup(-429596478)
                val invalid = composer.changed(onAppearance) or composer.changed(mode)
                var it = composer.rememberedValue()
                if (invalid || it === Composer.Companion.Empty) {
                    val callback = { onAppearance(mode) }
                    composer.updateRememberedValue(callback)
                    it = callback
                }
                // The cast holds because this slot is only ever filled with the callback stored
                // just above.
                val onClick = it as () -> Unit
                composer.endReplaceGroup()
                SelectRow(label, "", selected, onClick, composer, 48)
                Spacer(Modifier.height(8.dp), composer, 6)
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
