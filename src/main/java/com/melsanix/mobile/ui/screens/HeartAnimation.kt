/*
 * Adapts runHeartAnim to a MutableState flag and passes the three animatables through unchanged.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

@Suppress("UnusedPrivateMember")
internal suspend fun heartAnimation(
    heartScale: Animatable<Float, AnimationVector1D>,
    heartAlpha: Animatable<Float, AnimationVector1D>,
    heartRotate: Animatable<Float, AnimationVector1D>,
    heartVisible: MutableState<Boolean>,
) {
  // The callback only sets heartVisible to false; runHeartAnim decides when it runs.
  runHeartAnim(heartScale, heartAlpha, heartRotate) { heartVisible.value = false }
}
