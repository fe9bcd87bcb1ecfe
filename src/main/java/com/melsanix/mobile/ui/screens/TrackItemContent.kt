/*
 * Renders the track row at a lazy list index, building actions that bind the track to the play,
 * collect and remove-from-recent callbacks; index must be within items.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.components.TrackRow

class TrackItemContent(
    private val items: List<Track>,
    private val onPlayTrack: (Track, List<Track>) -> Unit,
    private val recent: List<Track>,
    private val onCollectTrack: (Track) -> Unit,
    private val onRemoveRecent: (Track) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // Play also passes the recent list, so that list is a remember key too: a new list builds
        // a new action.
        val playAction = remember(onPlayTrack, track, recent) { { onPlayTrack(track, recent) } }
        val collectAction = remember(onCollectTrack, track) { { onCollectTrack(track) } }
        val removeRecentAction = remember(onRemoveRecent, track) { { onRemoveRecent(track) } }
        // An empty Modifier is passed, so the row gets no extra layout from here.
        TrackRow(track, Modifier, playAction, collectAction, removeRecentAction)
    }
}
