/*
 * Moves a rise animatable the caller owns to -80 over 700 ms with fast-out-slow-in easing,
 * suspending until it finishes.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateFloatingHeartRise(rise: Animatable<Float, AnimationVector1D>) {
    // The target is absolute, so a value already at -80 does not move.
    rise.animateTo(
        targetValue = -80f,
        animationSpec = tween(durationMillis = 700, easing = FastOutSlowInEasing)
    )
}
