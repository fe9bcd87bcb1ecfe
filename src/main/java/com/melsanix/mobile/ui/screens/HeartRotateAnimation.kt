/*
 * Swings a heart: rotation tweens to 6 over 140 ms, then back to 0 over 120 ms, for 260 ms in all.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** FullscreenVideoScreen 的 runHeartAnim：心形摇摆动画。 */
internal suspend fun animateHeartRotate(rotate: Animatable<Float, AnimationVector1D>) {
    rotate.animateTo(6f, tween(140))
    rotate.animateTo(0f, tween(120))
}
