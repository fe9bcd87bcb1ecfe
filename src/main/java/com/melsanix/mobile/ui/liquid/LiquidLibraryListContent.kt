package com.melsanix.mobile.ui.liquid

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.LibraryUiState
import com.melsanix.mobile.ui.components.CoverArt
import com.melsanix.mobile.ui.screens.PlaylistRow
import com.melsanix.mobile.ui.theme.LiquidTokens
import com.melsanix.mobile.ui.theme.LiquidType

/** The Canvas library: header with pin tiles, then my playlists and the Bilibili folders. */
internal fun LiquidLibraryListContent(
    onImportPlaylist: () -> Unit,
    tokens: LiquidTokens,
    createNameState: MutableState<String>,
    showCreateState: MutableState<Boolean>,
    liked: Playlist?,
    onOpenPlaylist: (Playlist) -> Unit,
    recent: List<Track>,
    onOpenRecent: () -> Unit,
    state: LibraryUiState,
    bili: List<Playlist>,
    onLoginBili: () -> Unit,
    onOpenBiliList: () -> Unit,
    onOpenCache: () -> Unit,
    items: List<Playlist>,
    scope: LazyListScope,
) {
    scope.item {
        LiquidLibraryScreenItem(
            onImportPlaylist, tokens, createNameState, showCreateState, liked, onOpenPlaylist, recent, onOpenRecent,
            state, bili, onLoginBili, onOpenBiliList, onOpenCache,
        )(this)
    }
    scope.item { Text("我的歌单", style = LiquidType.title3) }
    scope.items(items.size) { i -> PlaylistRow(items[i]) { onOpenPlaylist(items[i]) } }
    if (bili.isNotEmpty()) {
        scope.item { Text("B 站收藏", Modifier.padding(top = 16.dp), style = LiquidType.title3) }
        scope.items(bili.size) { i -> PlaylistRow(bili[i]) { onOpenPlaylist(bili[i]) } }
    }
}

/** A pinned library entry: cover (or icon), title and a short count. */
@Composable
internal fun LiquidPinTile(title: String, subtitle: String, coverUrl: String?, icon: ImageVector, onClick: () -> Unit) {
    Column(Modifier.width(112.dp).clickable(onClick = onClick)) {
        Box(
            Modifier.size(112.dp).clip(RoundedCornerShape(18.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            if (coverUrl.isNullOrBlank()) Icon(icon, contentDescription = null) else CoverArt(coverUrl, size = 112.dp)
        }
        Spacer(Modifier.height(6.dp))
        Text(title, style = LiquidType.headline)
        Text(subtitle, style = LiquidType.footnote, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
