package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.melsanix.mobile.data.VideoGestureMode
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Press handler: in Bilibili gesture mode, a press held for longer than 350 ms
 * at or below half of [h] plays at 2x until it is released.
 */
internal class NowPlayingDouyinStylePressHandler(
    private val gestureMode: VideoGestureMode,
    private val h: Float,
    private val onSetSpeed: (Float) -> Unit,
    private val holdSpeedActive: MutableState<Boolean>,
    private val flashHint: MutableState<String?>,
    private val speedLocked: MutableState<Boolean>,
) : suspend (PressGestureScope, Offset) -> Unit {

    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        // Only Bilibili mode and presses in the lower half qualify, since y grows downward.
        if (gestureMode != VideoGestureMode.BILIBILI || !(offset.y >= h * 0.5f)) {
            return
        }
        // Gives true if released within 350 ms, and null if still held when the time runs out.
        val releasedEarly = withTimeoutOrNull(350L) {
            scope.tryAwaitRelease()
            true
        }
        if (releasedEarly == true) {
            return
        }
        holdSpeedActive.value = true
        onSetSpeed(2.0f)
        flash(flashHint, "2.0x")
        scope.tryAwaitRelease()
        // If speedLocked is set, 2x stays after release. Otherwise speed goes back to 1.0, not to
        // any earlier speed.
        if (!speedLocked.value) {
            onSetSpeed(1.0f)
        }
        holdSpeedActive.value = false
    }
}
