/*
 * Renders the grid cell at an index: the track from items goes to WorkCell with a click handler
 * that plays it within list.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.melsanix.mobile.domain.Track

internal class UpSpaceItemsItemContent(
    private val items: List<Track>,
    private val onPlayTrack: (Track, List<Track>) -> Unit,
    private val list: List<Track>
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must fall within items, which is a separate list from the one handed to
        // onPlayTrack.
        val track = items[index]
        // The click handler is recreated only when the callback, track or list change
        val onClick = remember(onPlayTrack, track, list) {
            { onPlayTrack(track, list) }
        }
        WorkCell(track, onClick)
    }
}
