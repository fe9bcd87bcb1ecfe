/*
 * Holds the shared data and callbacks for playlist track rows and, when invoked with an index,
 * renders that track's row. The open menu is tracked by one shared track id. Replace and remove
 * clear that id before calling out, and play sets the shared armed flag before it starts the
 * track.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.PlaylistDetailUiState

internal data class PlaylistDetailTrackItem(
    val items: List<Track>,
    val canRemoveTrack: Boolean,
    val isLocalPlaylist: Boolean,
    val playArmed: MutableState<Boolean>,
    val onPlayTrack: (Track, PlaylistDetailUiState) -> Unit,
    val state: PlaylistDetailUiState,
    val onCollectTrack: (Track) -> Unit,
    val onOpenUp: (Track) -> Unit,
    val onReplaceTrack: (Track) -> Unit,
    val onRemoveTrack: (String) -> Unit,
    val trackMenuId: MutableState<String?>,
) {
    /**
     * Tapping the toggle on the row whose menu is open closes it, and tapping it on any other row
     * moves the menu to that row.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val track = items[i]
        // Rows are numbered from one, so index 0 is shown as position 1.
        PlaylistTrackRow(
            pos = i + 1,
            track = track,
            canRemovePlaylistTrack = canRemoveTrack,
            isLocalPlaylist = isLocalPlaylist,
            menuExpanded = trackMenuId.value == track.id,
            onToggleMenu = { trackMenuId.value = if (trackMenuId.value == track.id) null else track.id },
            onDismissMenu = { trackMenuId.value = null },
            onPlay = {
                playArmed.value = true
                onPlayTrack(track, state)
            },
            onCollect = { onCollectTrack(track) },
            onOpenUp = { onOpenUp(track) },
            onReplace = {
                trackMenuId.value = null
                onReplaceTrack(track)
            },
            onRemove = {
                trackMenuId.value = null
                onRemoveTrack(track.id)
            },
        )
    }
}
