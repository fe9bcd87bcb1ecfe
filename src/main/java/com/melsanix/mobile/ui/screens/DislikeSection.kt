/*
 * Wraps the dislike row in a full-width LineFrame and passes state and the click callback through
 * unchanged.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melsanix.mobile.ui.MeUiState
import com.melsanix.mobile.ui.components.LineFrame

@Composable
internal fun LazyItemScope.DislikeSection(state: MeUiState, onToolClick: (String) -> Unit) {
    // The second LineFrame argument here is 0.dp, while ListeningOverview passes 16.dp in the same
    // position.
    LineFrame(
        Modifier.fillMaxWidth(),
        0.dp,
    ) {
        DislikeRow(state = state, onToolClick = onToolClick)
    }
}
