/*
 * Draws the immersive-mode thumbs-down icon, switching its accessibility label and tint on whether
 * the item is already marked not interested.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ThumbDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun MusicImmersiveModeDislikeIcon(
    notInterested: Boolean
) {
    Icon(
        imageVector = Icons.Outlined.ThumbDown,
        contentDescription = if (notInterested) "取消不喜欢" else "不喜欢",
        tint = if (notInterested) {
            MaterialTheme.colorScheme.onBackground
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }
    )
}
