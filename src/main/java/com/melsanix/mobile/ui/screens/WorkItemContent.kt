/*
 * Builds a lazy-grid item body that renders the track at each index as a WorkCell.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.UpSpaceUiState

/**
 * A click passes the track together with the current state. The lambda is remembered, keyed on the
 * callback, the track and the state.
 */
internal fun WorkItemContent(
    items: List<Track>,
    onPlayTrack: (Track, UpSpaceUiState) -> Unit,
    state: UpSpaceUiState,
): @Composable LazyGridItemScope.(Int) -> Unit =
    { index ->
        val track = items[index]
        val onClick = remember(onPlayTrack, track, state) { { onPlayTrack(track, state) } }
        WorkCell(track = track, onClick = onClick)
    }
