/*
 * Draws the Material icon for a play mode; invoking it inside a composable maps the stored mode to
 * one of three default icons and uses the mode's label as the accessibility description.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.melsanix.mobile.ui.PlayModeLabel

internal class PlayModeIcon(
    private val playMode: PlayModeLabel,
) {
    @Composable
    operator fun invoke() {
        // With no else branch, any new PlayModeLabel value fails to compile until given an icon.
        val icon = when (playMode) {
            PlayModeLabel.SINGLE -> Icons.Default.RepeatOne
            PlayModeLabel.LOOP -> Icons.Default.Repeat
            PlayModeLabel.SHUFFLE -> Icons.Default.Shuffle
        }
        Icon(imageVector = icon, contentDescription = playMode.label)
    }
}
