/*
 * Draws the short-video gesture mode picker as one row per VideoGestureMode, showing its label and
 * subtitle. A row is marked selected when its mode equals the gestureMode passed in, and taps are
 * sent to onGestureMode. Unlike the other sections, this class holds the bare mode rather than a
 * settings object.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.data.VideoGestureMode
import com.melsanix.mobile.ui.components.SectionTitle

internal class GestureModeItem(
    internal val gestureMode: VideoGestureMode,
    internal val onGestureMode: (VideoGestureMode) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
            SectionTitle("短视频操作模式")
            Spacer(Modifier.height(10.dp))
            val selectedMode = gestureMode
            for (mode in VideoGestureMode.entries) {
                val label = mode.label
                val subtitle = mode.subtitle
                // Exactly one row is selected, because the non-null gestureMode is always one of
                // the enum's entries.
                val selected = selectedMode == mode
                val onClick = remember(onGestureMode, mode) { { onGestureMode(mode) } }
                SelectRow(label, subtitle, selected, onClick)
                Spacer(Modifier.height(8.dp))
            }
    }
}
