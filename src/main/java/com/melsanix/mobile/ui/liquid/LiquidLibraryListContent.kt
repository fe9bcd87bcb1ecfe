package com.melsanix.mobile.ui.liquid

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.LibraryUiState
import com.melsanix.mobile.ui.components.CoverArt
import com.melsanix.mobile.ui.screens.CreatePlaylistSheet
import com.melsanix.mobile.ui.screens.LibraryPadding
import com.melsanix.mobile.ui.screens.PlaylistRow
import com.melsanix.mobile.ui.theme.LiquidTokens
import com.melsanix.mobile.ui.theme.LiquidType
import com.melsanix.mobile.ui.theme.liquidTokens

/**
 * The Canvas library screen (LiquidLibraryScreenLambda's body): the liquid list and the 新建歌单 sheet.
 * Playlist ids are Strings here, so the Long-id callbacks that the lambda records (onSelect,
 * onToggleLike, onDelete) have no row to act on and are not read.
 */
@Composable
internal fun LiquidLibraryScreenBody(
    state: LibraryUiState,
    onOpenPlaylist: (Playlist) -> Unit,
    onImportPlaylist: () -> Unit,
    onOpenRecent: () -> Unit,
    onOpenCache: () -> Unit,
    onSelect: ((Long) -> Unit)?,
    onToggleLike: ((Long, Boolean) -> Unit)?,
    onDelete: ((Long) -> Unit)?,
    onCreate: (String) -> Unit,
    onLoginBili: () -> Unit,
    onOpenBiliList: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val createName = remember { mutableStateOf("") }
    val showCreate = remember { mutableStateOf(false) }
    val list = LiquidLibraryListLambda(
        onImportPlaylist, liquidTokens(), createName, showCreate, state.liked, onOpenPlaylist, state.recent, onOpenRecent,
        state, state.biliPlaylists, onLoginBili, onOpenBiliList, onOpenCache, state.localPlaylists,
    )
    LazyColumn(modifier.fillMaxSize(), contentPadding = LibraryPadding) { list(this) }
    CreatePlaylistSheet(createName, showCreate, onCreate)
}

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
