/*
 * Renders the bili favourites block of the home list. When the bili list has entries, it shows a
 * header whose action opens the full bili list, followed by a horizontally scrolling row of cover
 * cards. When the list is empty, it shows only a placeholder, and only while the Bili chip is
 * selected.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.ui.HomeUiState

@Composable
internal fun LazyItemScope.BiliSection(
    state: HomeUiState,
    bili: List<Playlist>,
    selected: HomeChip,
    coverSize: Dp,
    onOpenPlaylist: (Playlist) -> Unit,
    onOpenBiliLogin: () -> Unit,
    onOpenBiliList: () -> Unit,
) {
    // A non-empty list always shows the row, whatever chip is selected. An empty list with any
    // other chip renders nothing at all, not even the spacers.
    if (bili.isNotEmpty()) {
        HomeSection("B站收藏", actionLabel = "全部", onAction = onOpenBiliList)
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each card's click lambda captures its own playlist, so a tap opens that card's
            // playlist rather than the last one in the loop.
            bili.forEach { playlist ->
                CoverPlaylistCard(playlist, coverSize) { onOpenPlaylist(playlist) }
            }
        }
        Spacer(Modifier.height(28.dp))
    } else if (selected == HomeChip.Bili) {
        HomeSection("B站收藏")
        Spacer(Modifier.height(10.dp))
        Text(
            text = if (state.biliLoggedIn) "还没有收藏夹" else "登录后，收藏夹会出现在这里",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = if (state.biliLoggedIn) Modifier else Modifier.clickable(onClick = onOpenBiliLogin),
        )
        Spacer(Modifier.height(28.dp))
    }
}
