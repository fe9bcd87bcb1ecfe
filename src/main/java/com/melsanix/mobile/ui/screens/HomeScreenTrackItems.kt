package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.components.TrackRow

class HomeScreenTrackItems(
    private val items: List<Track>,
    private val onPlayTrack: Function2<Track, List<Track>, Unit>,
    private val recent: List<Track>,
    private val onCollectTrack: Function1<Track, Unit>,
    private val onRemoveRecent: Function1<Track, Unit>,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
            // p2 must be a valid index into items.
            val track = items[p2]
            // The play lambda also captures recent. It is rebuilt when the callback, the track or
            // the recent list instance changes.
            val onPlay = remember(onPlayTrack, track, recent) { { onPlayTrack(track, recent) } }
            // The collect and remove lambdas depend only on their callback and the track.
            val onCollect = remember(onCollectTrack, track) { { onCollectTrack(track) } }
            val onRemove = remember(onRemoveRecent, track) { { onRemoveRecent(track) } }
            TrackRow(track, Modifier, onPlay, onCollect, onRemove)
    }
}
