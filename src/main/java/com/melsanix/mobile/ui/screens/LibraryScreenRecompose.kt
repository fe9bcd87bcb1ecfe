/*
 * Captures a complete set of LibraryScreen inputs as immutable fields: the ui state, ten callbacks
 * and a modifier. Invoking the object from a composable context emits LibraryScreen with exactly
 * those values, so what it shows changes only when a new instance is built.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.LibraryUiState

// Calls LibraryScreen again with the arguments it was first called with,
// so its scope can be recomposed on its own.
internal class LibraryScreenRecompose(
    private val state: LibraryUiState,
    private val onOpenPlaylist: (Playlist) -> Unit,
    private val onOpenLiked: () -> Unit,
    private val onOpenLocals: () -> Unit,
    private val onOpenBiliList: () -> Unit,
    private val onCreatePlaylist: (String) -> Unit,
    private val onPlayTrack: (Track, List<Track>) -> Unit,
    private val onCollectTrack: (Track) -> Unit,
    private val onRemoveRecent: (String) -> Unit,
    private val onOpenRecent: () -> Unit,
    private val onRefresh: () -> Unit,
    private val modifier: Modifier,
) {
    @Composable
    operator fun invoke() {
        // The arguments are positional, so they must stay in the same order as LibraryScreen's
        // parameter list; adjacent callbacks of the same type would swap silently.
        LibraryScreen(
            state,
            onOpenPlaylist,
            onOpenLiked,
            onOpenLocals,
            onOpenBiliList,
            onCreatePlaylist,
            onPlayTrack,
            onCollectTrack,
            onRemoveRecent,
            onOpenRecent,
            onRefresh,
            modifier,
        )
    }
}
