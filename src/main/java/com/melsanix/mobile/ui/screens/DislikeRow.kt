/*
 * Renders a navigation row that shows the hidden count and sends "hidden" to onToolClick when
 * tapped.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ThumbDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.melsanix.mobile.ui.MeUiState

@Composable
internal fun DislikeRow(state: MeUiState, onToolClick: (String) -> Unit) {
    // Counts at or below zero show a blank value, while 3 shows "3 首". The click lambda is rebuilt
    // only when onToolClick changes.
    MeNavRow(
        icon = Icons.Outlined.ThumbDown,
        title = "不喜欢",
        value = if (state.hiddenCount > 0) "${state.hiddenCount} 首" else "",
        onClick = remember(onToolClick) { { onToolClick("hidden") } },
    )
}
