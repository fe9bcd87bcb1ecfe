package com.melsanix.mobile.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.PlaylistDetailUiState
import com.melsanix.mobile.ui.components.SheetFrame

@Composable
fun PlaylistDetailScreen(
    state: PlaylistDetailUiState,
    onBack: () -> Unit,
    onTrackClick: (Track, List<Track>) -> Unit,
    onPlayAll: () -> Unit,
    onRenameLocalPlaylist: (String) -> Unit,
    onRemoveLocalTrack: (String) -> Unit,
    onCollectTrackSheet: (Track) -> Unit,
    onChooseLocalCoverFromGallery: (String) -> Unit,
    onDeleteLocalPlaylist: () -> Unit,
    onRefresh: () -> Unit,
    onLoadPrevPage: () -> Unit,
    onLoadNextPage: () -> Unit,
    onOpenUpSpaceProfile: (Track) -> Unit,
    onReplaceTrackWithSearch: (Track) -> Unit,
    onCleanInvalidBiliTracks: (() -> Unit)?,
    isLocalOrRecent: Boolean,
    canEditPlaylistCover: Boolean,
    canRenamePlaylist: Boolean,
    hasLocalPlaylist: Boolean,
    canDeleteLocalPlaylist: Boolean,
    isBiliFavDetail: Boolean,
    modifier: Modifier = Modifier,
) {
    val playArmed = remember(state.playlist?.id) { mutableStateOf(true) }
    val showRename = remember { mutableStateOf(false) }
    val renameText = remember(showRename.value) { mutableStateOf(state.playlist?.title.orEmpty()) }
    val headerMenu = remember { mutableStateOf(false) }
    val trackMenuId = remember { mutableStateOf<String?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onChooseLocalCoverFromGallery(uri.toString())
    }
    Column(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onRefresh) { Icon(Icons.Filled.Refresh, contentDescription = "刷新") }
            if (canRenamePlaylist || canEditPlaylistCover || canDeleteLocalPlaylist || isBiliFavDetail) {
                Box {
                    TextButton(onClick = { headerMenu.value = true }) { Text("更多") }
                    DropdownMenu(expanded = headerMenu.value, onDismissRequest = { headerMenu.value = false }) {
                        PlaylistDetailScreenMenuContent(
                            canRenamePlaylist, canEditPlaylistCover, launcher, canDeleteLocalPlaylist, onDeleteLocalPlaylist,
                            isBiliFavDetail, onCleanInvalidBiliTracks, headerMenu, showRename,
                            { Text("重命名") }, { Text("更换封面") }, { Text("删除歌单") }, { Text("清理失效视频") },
                        )
                    }
                }
            }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            item { PlaylistDetailHeaderItem(state, canEditPlaylistCover, launcher, canRenamePlaylist, onPlayAll, playArmed, showRename)(this) }
            if (state.tracks.isEmpty()) {
                item {
                    Text(
                        if (state.loading) "加载中…" else state.error ?: "歌单为空",
                        Modifier.fillMaxWidth().padding(24.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            val row = PlaylistDetailTrackItem(
                state.tracks, hasLocalPlaylist, isLocalOrRecent, playArmed, { t, s -> onTrackClick(t, s.tracks) }, state,
                onCollectTrackSheet, onOpenUpSpaceProfile, onReplaceTrackWithSearch, onRemoveLocalTrack, trackMenuId,
            )
            itemsIndexed(state.tracks) { i, _ -> row(this, i) }
            if (isBiliFavDetail && (state.page > 1 || state.hasMore)) {
                item { PlaylistDetailPaginationItem(state, onLoadPrevPage, onLoadNextPage) }
            }
        }
    }
    if (showRename.value) {
        SheetFrame({ showRename.value = false }) {
            Text("重命名歌单", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(renameText.value, { renameText.value = it }, Modifier.fillMaxWidth(), singleLine = true)
            Row(Modifier.align(Alignment.End)) {
                TextButton(onClick = { showRename.value = false }) { Text("取消") }
                PlaylistDetailRenameButton(onRenameLocalPlaylist, renameText, showRename)
            }
        }
    }
}

@Composable
internal fun PlaylistTrackRow(
    pos: Int,
    track: Track,
    canRemovePlaylistTrack: Boolean,
    isLocalPlaylist: Boolean,
    menuExpanded: Boolean,
    onToggleMenu: () -> Unit,
    onDismissMenu: () -> Unit,
    onPlay: () -> Unit,
    onCollect: () -> Unit,
    onOpenUp: () -> Unit,
    onReplace: () -> Unit,
    onRemove: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onPlay).padding(start = 20.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("$pos", Modifier.width(32.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Column(Modifier.weight(1f)) {
            Text(track.title, maxLines = 1)
            Text(track.artist, maxLines = 1, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Box {
            TextButton(onClick = onToggleMenu) { Text("⋮") }
            DropdownMenu(expanded = menuExpanded, onDismissRequest = onDismissMenu) {
                DropdownMenuItem(text = { Text("收藏到歌单") }, onClick = { onDismissMenu(); onCollect() })
                DropdownMenuItem(text = { Text("查看 UP 主") }, onClick = { onDismissMenu(); onOpenUp() })
                // Replacing through search fits the user's own lists; Bilibili folders keep their videos.
                if (isLocalPlaylist) DropdownMenuItem(text = { Text("搜索替换") }, onClick = onReplace)
                if (canRemovePlaylistTrack) DropdownMenuItem(text = { Text("从歌单移除") }, onClick = onRemove)
            }
        }
    }
}
