/*
 * Plays one heart pulse on a scale animatable the caller owns: a bouncy spring overshoot, then a
 * short tween down to slightly below the base size.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

internal suspend fun animateFloatingHeartPulse(
    scale: Animatable<Float, AnimationVector1D>,
    baseScale: Float
) {
    // Suspends until the spring reaches 1.2× base before the next step starts; with a base of 1.0
    // it grows to 1.2.
    scale.animateTo(
        targetValue = baseScale * 1.2f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessMedium
        )
    )
    // Rests at 0.9× base, not the base itself; a base of 1.0 ends at 0.9.
    scale.animateTo(
        targetValue = baseScale * 0.9f,
        animationSpec = tween(durationMillis = 180)
    )
}
