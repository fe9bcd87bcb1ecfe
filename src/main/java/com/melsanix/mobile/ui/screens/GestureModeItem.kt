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
import com.melsanix.mobile.data.VideoGestureMode
import com.melsanix.mobile.ui.components.SectionTitle

/**
 * Draws the gesture mode section as one lazy list item, with one selectable row per
 * VideoGestureMode entry in declaration order.
 */
internal class GestureModeItem(
    internal val gestureMode: VideoGestureMode,
    internal val onGestureMode: (VideoGestureMode) -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    public override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // Skip when nothing changed and the composer allows skipping
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1363576899, changed, -1, "com.melsanix.mobile.ui.screens.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:109)")
            }
            SectionTitle("短视频操作模式", null, null, composer, 6, 6)
            Spacer(Modifier.height(10.dp), composer, 6)
            val selectedMode = gestureMode
            for (mode in VideoGestureMode.entries) {
                val label = mode.label
                val subtitle = mode.subtitle
                val selected = selectedMode == mode
                composer.startReplaceGroup(-429629053)
                // Uses the non-short-circuit or, so both changed() calls run every time. Each
                // records its value in the slot table, and skipping one would misalign later
                // comparisons.
                val invalid = composer.changed(onGestureMode) or composer.changed(mode)
                var it = composer.rememberedValue()
                if (invalid || it === Composer.Companion.Empty) {
                    // Rebuilt only when the handler or the mode changes, so a row never calls a
                    // stale handler.
                    val callback = { onGestureMode(mode) }
                    composer.updateRememberedValue(callback)
                    it = callback
                }
                val onClick = it as () -> Unit
                composer.endReplaceGroup()
                SelectRow(label, subtitle, selected, onClick, composer, 0)
                // The 8 dp gap follows every row, including the last one.
                Spacer(Modifier.height(8.dp), composer, 6)
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
