/*
 * Builds the home screen as one scrolling list: a header, a recent-play block, up to eight recent
 * tracks, local playlists, and then either imported playlists or a login prompt. Everything comes
 * in through HomeUiState and every user action goes out through a callback, so the screen keeps no
 * state of its own. The two private section helpers draw each playlist row with a divider between
 * rows.
 */
package com.melsanix.mobile.ui.liquid

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.HomeUiState

@Composable
fun LiquidHomeScreen(
    state: HomeUiState,
    onPlayTrack: (Track, List<Track>) -> Unit,
    onOpenPlaylist: (Playlist) -> Unit,
    onTrackMore: (Track) -> Unit = {},
    onQueryChange: (String) -> Unit = {},
    onSearchClick: () -> Unit = {},
    onLikedClick: () -> Unit = {},
    onSeeAllRecent: () -> Unit = {},
    onImportPlaylist: () -> Unit = {},
    onPlaylistMore: () -> Unit = {},
    onLoginClick: () -> Unit = {},
    onPlayRecent: () -> Unit = {},
    onShuffleRecent: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val recent = state.recent
    // The liked playlist is shown elsewhere, so it is left out of the local list.
    val localPlaylists = state.localPlaylists.filterNot { it.id == "local-liked" }
    val playlists = state.playlists
    val onSurface = MaterialTheme.colorScheme.onSurface
    val mutedOnSurface = onSurface.copy(alpha = 0.58f)
    // The bottom content padding is read from a composition local, so whatever provides
    // LocalLiquidChromeBottom decides how far above the bottom edge the list ends.
    val bottom = LocalLiquidChromeBottom.current
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 22.dp, top = 18.dp, end = 22.dp, bottom = bottom),
    ) {
        item { liquidHeader(state = state, onSurface = onSurface, mutedOnSurface = mutedOnSurface) }

        // This block is added even when recent is empty, and it gets the whole list.
        item { recentSection(recent = recent, onPlayRecent = onPlayRecent, onShuffleRecent = onShuffleRecent) }

        if (recent.isNotEmpty()) {
            item { recentHeader(onSurface = onSurface, onSeeAllRecent = onSeeAllRecent) }
            // At most eight rows are shown, but each row is given the full recent list as its
            // queue, so with 20 recent tracks, playing row 3 passes all 20. The index is appended
            // to the key so a track that appears twice stays unique, for example "a#0" and "a#5".
            items(
                count = minOf(recent.size, 8),
                key = { index -> recent[index].id + "#" + index },
            ) { index ->
                trackRow(track = recent[index], queue = recent, onPlay = onPlayTrack)
            }
            item { recentSectionEnd() }
        }

        if (localPlaylists.isNotEmpty()) {
            item { playlistsSection(onSurface = onSurface, playlists = localPlaylists, onOpen = onOpenPlaylist) }
        }

        // If logged in with playlists, the imported section is shown. If logged in with none,
        // nothing is shown. If not logged in, the login prompt is shown.
        if (state.biliLoggedIn && playlists.isNotEmpty()) {
            item {
                importedSection(
                    onSurface = onSurface,
                    playlists = playlists,
                    onOpenPlaylist = onOpenPlaylist,
                    onImportPlaylist = onImportPlaylist,
                )
            }
        } else if (!state.biliLoggedIn) {
            item { loginPrompt(onLoginClick = onLoginClick) }
        }
    }
}

@Composable
private fun importedSection(
    onSurface: Color,
    playlists: List<Playlist>,
    onOpenPlaylist: (Playlist) -> Unit,
    onImportPlaylist: () -> Unit,
) {
    importedPlaylistsHeader(onSurface = onSurface, onImportPlaylist = onImportPlaylist)
    playlists.forEachIndexed { index, playlist ->
        playlistRow(playlist = playlist, onClick = { onOpenPlaylist(playlist) })
        // Dividers go only between rows, so 3 playlists get dividers after index 0 and 1, and a
        // single playlist gets none.
        if (index < playlists.lastIndex) {
            contentDivider(modifier = Modifier.padding(start = 84.dp))
        }
    }
}

@Composable
private fun playlistsSection(
    onSurface: Color,
    playlists: List<Playlist>,
    onOpen: (Playlist) -> Unit,
) {
    localPlaylistsHeader(onSurface = onSurface)
    playlists.forEachIndexed { index, playlist ->
        playlistRow(playlist = playlist, onClick = { onOpen(playlist) })
        if (index < playlists.lastIndex) {
            // The same rule applies, with an 88dp inset here against 84dp in the imported section.
            contentDivider(modifier = Modifier.padding(start = 88.dp))
        }
    }
}
