/*
 * Renders the local playlists block of the home list. It shows a header whose action opens the
 * library, then a horizontally scrolling row with one cover card per entry in
 * state.localPlaylists, each opening its own playlist when tapped.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.ui.HomeUiState

@Composable
internal fun LazyItemScope.PlaylistsSection(
    state: HomeUiState,
    coverSize: Dp,
    onOpenPlaylist: (Playlist) -> Unit,
    onOpenLibrary: () -> Unit,
) {
    // Unlike BiliSection, this header is always shown. An empty localPlaylists still produces the
    // header, an empty row and both spacers.
    HomeSection("我的歌单", actionLabel = "全部", onAction = onOpenLibrary)
    Spacer(Modifier.height(12.dp))
    // rememberScrollState keeps the row's scroll offset across recompositions, and Row composes
    // every card at once rather than lazily.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        state.localPlaylists.forEach { playlist ->
            CoverPlaylistCard(playlist, coverSize) { onOpenPlaylist(playlist) }
        }
    }
    Spacer(Modifier.height(28.dp))
}
