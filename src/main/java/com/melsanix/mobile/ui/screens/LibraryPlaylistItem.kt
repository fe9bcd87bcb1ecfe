/*
 * Renders the playlist at a given index as a row, and passes that playlist to the open callback
 * when the row is tapped.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.melsanix.mobile.domain.Playlist

class LibraryPlaylistItem(
    private val items: List<Playlist>,
    private val onOpenPlaylist: (Playlist) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the bounds of items, or the list lookup throws.
        val item = items[index]
        PlaylistRow(item) {
            onOpenPlaylist(item)
        }
    }
}
