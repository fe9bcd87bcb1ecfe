package com.melsanix.mobile.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.imageLoader
import com.melsanix.mobile.data.BilibiliApi
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.UpSpaceUiState
import com.melsanix.mobile.ui.theme.AppearanceTokens
import com.melsanix.mobile.ui.theme.appearanceTokens

/** UP 主页：资料、合集/系列、分页的投稿；点开合集看合集内视频。 */
@Composable
fun UpSpaceScreen(
    state: UpSpaceUiState,
    onBack: () -> Unit,
    onToggleFollow: () -> Unit,
    onPlayTrack: (Track, List<Track>) -> Unit,
    onSelectCollection: (BilibiliApi.UpSeason) -> Unit,
    onBackCollections: () -> Unit,
    onPlayCollectionNext: (BilibiliApi.UpSeason) -> Unit,
    onAddCollectionToPlaylist: (BilibiliApi.UpSeason) -> Unit,
    onQueueTrackNext: (Track) -> Unit,
    modifier: Modifier = Modifier,
    onPrevPage: () -> Unit,
    onNextPage: () -> Unit,
    onRetry: () -> Unit,
) {
    val context = LocalContext.current
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val profile = state.profile
    val tokens = appearanceTokens()
    Column(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回") }
            Text(
                profile?.name ?: "UP 主页",
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            if (profile != null) {
                TextButton(onClick = onToggleFollow) { Text(if (profile.isFollowing) "已关注" else "+ 关注") }
            }
        }
        val season = state.selectedSeason
        when {
            profile == null -> Text(if (state.isLoading) "加载中…" else "未打开 UP 主页", Modifier.padding(20.dp), color = muted)
            season != null -> LazyVerticalGrid(GridCells.Fixed(2), Modifier.weight(1f)) {
                item(span = { GridItemSpan(maxLineSpan) }) { UpSpaceHeaderRowItem(state, onBackCollections) }
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Row(Modifier.padding(horizontal = 12.dp)) {
                        TextButton(onClick = { onPlayCollectionNext(season) }) { Text("下一首播放合集") }
                        TextButton(onClick = { onAddCollectionToPlaylist(season) }) { Text("存为歌单") }
                    }
                }
                val list = state.seasonVideos
                if (state.seasonLoading) {
                    item(span = { GridItemSpan(maxLineSpan) }) { LoadingTextItem(muted) }
                } else if (list.isEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) { EmptyTextItem(muted) }
                } else {
                    items(list.size, key = { list[it].id }) { i ->
                        QueueNextBox({ onQueueTrackNext(list[i]) }) { UpSpaceItemsItemContent(list, onPlayTrack, list).invoke(this, i) }
                    }
                }
            }
            else -> LazyVerticalGrid(GridCells.Fixed(2), Modifier.weight(1f)) {
                UpSpaceGridContent(
                    state, profile, state.mid?.toLongOrNull() ?: 0L, profile.name, context, context.imageLoader, muted,
                    tokens, onBack, onRetry, onSelectCollection, onPlayTrack, onPrevPage, onNextPage, onQueueTrackNext,
                )(this)
            }
        }
    }
}

/** The grid of the UP page: header, seasons/series, then one page of works with the pager. */
internal fun UpSpaceLazyGridContent(
    scope: LazyGridScope,
    state: UpSpaceUiState,
    profile: BilibiliApi.UpProfile,
    mid: Long,
    upName: String,
    context: Context,
    loader: ImageLoader,
    muted: Color,
    tokens: AppearanceTokens,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onOpenSeason: (BilibiliApi.UpSeason) -> Unit,
    onPlayTrack: (Track, List<Track>) -> Unit,
    onPrevPage: () -> Unit,
    onNextPage: () -> Unit,
    onOpenTrack: (Track) -> Unit,
) = with(scope) {
    val full: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope.() -> GridItemSpan) = { GridItemSpan(maxLineSpan) }
    item(span = full) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(profile.face, null, loader, Modifier.size(56.dp).clip(CircleShape))
            Spacer(Modifier.width(12.dp))
            Column {
                Text(upName, style = MaterialTheme.typography.titleMedium)
                Text("UID $mid · 粉丝 ${profile.follower} · 关注 ${profile.following} · 获赞 ${profile.likeNum}", color = muted, style = MaterialTheme.typography.labelSmall)
                if (profile.sign.isNotBlank()) Text(profile.sign, color = muted, style = MaterialTheme.typography.bodySmall, maxLines = 2)
            }
        }
    }
    item(span = full) { Text("合集与系列", Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.titleSmall) }
    if (state.seasons.isEmpty()) {
        item(span = full) { EmptySeasonsItem(muted)(this) }
    } else {
        val rows = SeasonItemContent(state.seasons, onOpenSeason)
        items(state.seasons.size, span = { GridItemSpan(maxLineSpan) }) { rows(this, it) }
    }
    item(span = full) { Text("投稿 · ${profile.archiveCount}", Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.titleSmall) }
    if (state.videos.isEmpty()) {
        item(span = full) {
            if (state.isLoading) LoadingWorksItem(muted)(this) else Column {
                EmptyWorksItem(state, muted)(this@item)
                TextButton(onClick = onRetry) { Text("重试") }
            }
        }
    } else {
        val cell = WorkItemContent(state.videos, { t, s -> PlayVideoAction(onPlayTrack, t, s)() }, state)
        items(state.videos.size, key = { state.videos[it].id }) { QueueNextBox({ onOpenTrack(state.videos[it]) }) { cell(this, it) } }
        item(span = full) { PagerItem(state, onPrevPage, muted, onNextPage)(this) }
    }
}

/** A work cell with a small "play next" button over its top-right corner. */
@Composable
private fun LazyGridItemScope.QueueNextBox(onPlayNext: () -> Unit, content: @Composable LazyGridItemScope.() -> Unit) {
    Box {
        content()
        IconButton(onClick = onPlayNext, modifier = Modifier.align(Alignment.TopEnd)) {
            Icon(Icons.AutoMirrored.Filled.PlaylistAdd, contentDescription = "下一首播放", tint = Color.White)
        }
    }
}

@Composable
internal fun WorkCell(track: Track, onClick: () -> Unit) {
    Column(Modifier.padding(6.dp).clickable(onClick = onClick)) {
        AsyncImage(
            track.coverUrl,
            null,
            Modifier.fillMaxWidth().aspectRatio(16f / 10f).clip(RoundedCornerShape(appearanceTokens().cardCorner)),
        )
        Text(track.title, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
internal fun SeasonRow(season: BilibiliApi.UpSeason, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(season.cover, null, Modifier.size(64.dp, 40.dp).clip(RoundedCornerShape(appearanceTokens().corner)))
        Spacer(Modifier.width(12.dp))
        Text(season.title, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("${if (season.isSeries) "系列" else "合集"} · ${season.total}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}
