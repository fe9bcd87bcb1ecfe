/*
 * Renders the playlist row at a lazy list index, binding the open callback to that playlist.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.melsanix.mobile.domain.Playlist

class PlaylistItemContent(
    private val items: List<Playlist>,
    private val onOpenPlaylist: (Playlist) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val playlist = items[index]
        // Keyed on callback and playlist, the lambda stays the same across recompositions until
        // either changes, so the row gets a stable click action.
        val openAction = remember(onOpenPlaylist, playlist) { { onOpenPlaylist(playlist) } }
        PlaylistRow(playlist, openAction)
    }
}
