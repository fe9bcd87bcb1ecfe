package com.melsanix.mobile.ui.liquid

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.melsanix.mobile.domain.Track

/**
 * Wraps one track as a lazy-list row. It binds the play and collect callbacks to this track and
 * draws LiquidTrackRow with a minimum height of 56dp.
 */
internal class TrackRowItem(
    val track: Track,
    val onPlayTrack: (Track) -> Unit,
    val onCollectTrack: (Track) -> Unit,
) {

    @Composable
    fun LazyItemScope.Content() {
        // Both lambdas are keyed on their callback and the track, so LiquidTrackRow receives the
        // same handlers until one of these changes.
        val onPlay = remember(onPlayTrack, track) {
            { onPlayTrack(track) }
        }
        val onCollect = remember(onCollectTrack, track) {
            { onCollectTrack(track) }
        }
        LiquidTrackRow(
            track = track,
            onPlay = onPlay,
            onCollect = onCollect,
            minHeight = 56.dp,
        )
    }
}
