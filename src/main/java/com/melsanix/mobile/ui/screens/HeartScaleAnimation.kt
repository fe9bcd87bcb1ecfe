/*
 * Pops a heart: a spring lifts scale to 1.15, then a 120 ms tween returns it to 1, and each step
 * suspends until done.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/** FullscreenVideoScreen 的 runHeartAnim：心形缩放动画。 */
internal suspend fun animateHeartScale(scale: Animatable<Float, AnimationVector1D>) {
    scale.animateTo(1.15f, spring(0.5f, 400f))
    scale.animateTo(1f, tween(120))
}
