/*
 * Draws one recent-track row: invoke takes a list index, fetches that track and binds the row's
 * play, collect and remove actions to the constructor callbacks.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.components.TrackRow

class RecentTrackItem(
    private val items: List<Track>,
    private val onPlayTrack: (Track, List<Track>) -> Unit,
    private val tracks: List<Track>,
    private val onCollectTrack: (Track) -> Unit,
    private val onRemoveRecent: (Track) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws.
        val track = items[index]
        // Play passes the separate tracks list, not items, as its second argument.
        TrackRow(
            track = track,
            onClick = { onPlayTrack(track, tracks) },
            onCollect = { onCollectTrack(track) },
            onRemove = { onRemoveRecent(track) },
        )
    }
}
