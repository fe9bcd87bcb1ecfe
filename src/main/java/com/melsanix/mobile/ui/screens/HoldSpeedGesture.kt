/*
 * Handles a long press in the lower half of the video, but only in BILIBILI gesture mode. After
 * 350 ms without release, it plays at a boosted speed until the finger lifts, then restores 1x
 * unless speed is locked.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.melsanix.mobile.data.VideoGestureMode
import kotlinx.coroutines.withTimeoutOrNull

@Suppress("LongParameterList")
internal suspend fun PressGestureScope.onHoldPress(
    offset: Offset,
    gestureMode: VideoGestureMode,
    height: Float,
    onSetSpeed: (Float) -> Unit,
    holdMode: MutableState<HoldMode?>,
    speedLocked: MutableState<Boolean>,
    lockedSpeed: MutableFloatState,
    flashHint: MutableState<String?>,
) {
  if (gestureMode != VideoGestureMode.BILIBILI) return
  // With height 800, a press at y 400 or more qualifies; at y 399 it returns early.
  val inBottom = offset.y >= height * 0.5f
  if (!inBottom) return
  // A release within 350 ms counts as a tap, not a hold.
  val earlyRelease =
      withTimeoutOrNull(350L) {
        tryAwaitRelease()
        true
      }
  if (earlyRelease == true) {
    return
  }
  holdMode.value = HoldMode.SPEED
  val speed =
      if (speedLocked.value) {
        lockedSpeed.floatValue
      } else {
        2f
      }
  onSetSpeed(speed)
  flashHint.value = "%.1fx".format(speed)
  tryAwaitRelease()
  // With speed locked, playback stays at the held speed after release.
  if (!speedLocked.value) {
    onSetSpeed(1f)
  }
  holdMode.value = null
}
