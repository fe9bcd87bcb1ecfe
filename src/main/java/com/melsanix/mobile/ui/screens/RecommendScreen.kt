/*
 * Renders the recommend tab as a single LazyColumn, from top to bottom: a header of segment chips
 * and actions, an optional taste panel, a card for playback.current, the track list, and a footer
 * that shows the load or error state. The list comes from state.recent when the Recent segment is
 * selected and from state.tracks otherwise. That same list is passed to onPlayTrack, so the play
 * callback receives the list the user is looking at as its context. Nothing is stored here: every
 * tap goes straight to a callback, and the taste panel sends the complete mode and topic set on
 * each change.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.ThumbDown
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.melsanix.mobile.domain.PlaybackState
import com.melsanix.mobile.domain.TasteMode
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.RecommendSegment
import com.melsanix.mobile.ui.RecommendUiState
import com.melsanix.mobile.ui.musicTopicLabels

/** The center tab: the current track with its controls over the recommend feed (or the recent plays). */
@Composable
fun RecommendScreen(
    state: RecommendUiState,
    playback: PlaybackState,
    onSelectRecommendSource: (RecommendSegment) -> Unit,
    onRefreshRecommend: () -> Unit,
    onLoadMoreRecommend: () -> Unit,
    onRetryRecommend: () -> Unit,
    onEnsureRecommendLoaded: () -> Unit,
    onToggleNotInterested: () -> Unit,
    onPlayTrack: (Track, List<Track>) -> Unit,
    onOpenQueue: () -> Unit,
    onLikeTrack: (Track) -> Unit,
    onOpenPicker: () -> Unit,
    onPickCollection: (Track) -> Unit,
    onOpenBiliCollectSheet: () -> Unit,
    onOpenQueueB: () -> Unit,
    onToggleFavorite: () -> Unit,
    onRefreshQuickQueue: () -> Unit,
    onOpenNowPlayingA: () -> Unit,
    onShare: () -> Unit,
    onOpenComments: () -> Unit,
    onTogglePlay: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenRecommendChannels: () -> Unit,
    onCloseRecommendChannels: () -> Unit,
    onOpenBilibiliFavorites: () -> Unit,
    onBack: () -> Unit,
    onLoginBilibili: () -> Unit,
    onShowQualityPicker: () -> Unit,
    onShowSleepPicker: () -> Unit,
    qualityLabel: String,
    sleepLabel: String?,
    videoMode: Boolean,
    updateSettings: (TasteMode, Set<String>) -> Unit,
    onOpenNowPlayingB: () -> Unit,
    onOpenUpSpace: () -> Unit,
    onOpenNowPlaying: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenPlaySources: () -> Unit = {},
) {
    // Keyed on Unit, so this runs once each time the screen enters composition, not on
    // recomposition. Leaving and coming back calls it again, so whether that reloads is decided by
    // the callback.
    LaunchedEffect(Unit) { onEnsureRecommendLoaded() }
    // This one flag picks the list source and also controls the back arrow, the footer branch and
    // the login prompt below.
    val recentSegment = state.segment == RecommendSegment.Recent
    val list = if (recentSegment) state.recent else state.tracks
    val current = playback.current
    // statusBarsPadding keeps the header row out from under the system status bar.
    LazyColumn(modifier.fillMaxSize().statusBarsPadding()) {
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The back arrow appears only while the Recent segment is shown.
                if (recentSegment) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回推荐") }
                // There is one chip per RecommendSegment entry, and a chip is selected when it
                // equals state.segment. Tapping a chip that is already selected still calls
                // onSelectRecommendSource with that segment.
                RecommendSegment.entries.forEach { seg ->
                    FilterChip(state.segment == seg, { onSelectRecommendSource(seg) }, { Text(seg.label) }, Modifier.padding(end = 6.dp))
                }
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onOpenSearch) { Icon(Icons.Filled.Search, "搜索") }
                // This button only asks for the taste panel. The panel at the next step appears
                // only once state.channelsOpen becomes true.
                TextButton(onClick = onOpenRecommendChannels) { Text("口味") }
                IconButton(onClick = onRefreshRecommend) { Icon(Icons.Filled.Refresh, "刷新推荐") }
            }
        }
        // The taste panel is a separate lazy item placed between the header and the playback card.
        if (state.channelsOpen) {
            item { RecommendChannels(state, updateSettings, onOpenBilibiliFavorites, onCloseRecommendChannels) }
        }
        item {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                // With nothing playing, the card offers onRefreshQuickQueue, which is the same
                // callback as the "换一批播放" button further down.
                if (current == null) {
                    Text("还没有在播放", style = MaterialTheme.typography.titleMedium)
                    TextButton(onClick = onRefreshQuickQueue) { Text("播放为你推荐") }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The cover, the title and the artist each open something different:
                        // onOpenNowPlayingA, onOpenNowPlaying and onOpenUpSpace.
                        AsyncImage(current.coverUrl, current.title, Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = onOpenNowPlayingA))
                        Column(Modifier.weight(1f).padding(start = 12.dp)) {
                            Text(current.title, Modifier.clickable(onClick = onOpenNowPlaying), maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                            Text(current.artist, Modifier.clickable(onClick = onOpenUpSpace), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = onPrevious) { Icon(Icons.Filled.SkipPrevious, "上一首") }
                        IconButton(onClick = onTogglePlay) {
                            // The icon and its description follow playback.isPlaying, but the
                            // button always calls onTogglePlay. The screen relies on the new
                            // playback state to swap the icon.
                            Icon(if (playback.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (playback.isPlaying) "暂停" else "播放")
                        }
                        IconButton(onClick = onNext) { Icon(Icons.Filled.SkipNext, "下一首") }
                        // The heart is derived only from membership in state.likedIds. After
                        // onToggleFavorite it changes only when a new likedIds set arrives in
                        // state.
                        val liked = current.id in state.likedIds
                        IconButton(onClick = onToggleFavorite) { Icon(if (liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, if (liked) "取消喜欢" else "喜欢") }
                        // The thumb is filled when the current id is in state.notInterestedIds.
                        // Its description stays "不感兴趣" in both states.
                        val hidden = current.id in state.notInterestedIds
                        IconButton(onClick = onToggleNotInterested) { Icon(if (hidden) Icons.Filled.ThumbDown else Icons.Outlined.ThumbDown, "不感兴趣") }
                        IconButton(onClick = onOpenQueue) { Icon(Icons.AutoMirrored.Filled.QueueMusic, "播放队列") }
                    }
                    // These ten text buttons can be wider than the screen, so the row scrolls
                    // horizontally instead of wrapping.
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        TextButton(onClick = onOpenQueueB) { Text("队列") }
                        // The quality and sleep labels are computed by the caller. A null
                        // sleepLabel falls back to the fixed "定时关闭" text.
                        TextButton(onClick = onShowQualityPicker) { Text(qualityLabel) }
                        TextButton(onClick = onShowSleepPicker) { Text(sleepLabel ?: "定时关闭") }
                        TextButton(onClick = onOpenComments) { Text("评论") }
                        // onOpenPlaySources defaults to an empty lambda, so this button does
                        // nothing unless the caller supplies one.
                        TextButton(onClick = onOpenPlaySources) { Text("选集") }
                        TextButton(onClick = onShare) { Text("分享") }
                        TextButton(onClick = onOpenPicker) { Text("收藏") }
                        TextButton(onClick = onOpenBiliCollectSheet) { Text("B站收藏") }
                        // Only the label depends on videoMode. The tap always goes to
                        // onOpenNowPlayingB.
                        TextButton(onClick = onOpenNowPlayingB) { Text(if (videoMode) "看视频" else "全屏播放") }
                        TextButton(onClick = onRefreshQuickQueue) { Text("换一批播放") }
                    }
                }
            }
        }
        // Rows are keyed by track id so they keep their identity across refreshes and paging.
        // LazyColumn needs unique keys, so the list must not contain the same id twice. With no
        // current track, current?.id is null and no row is marked current.
        items(list, key = { it.id }) { track ->
            FeedTrackRow(
                track,
                isCurrent = track.id == current?.id,
                liked = track.id in state.likedIds,
                onClick = { onPlayTrack(track, list) },
                onLike = { onLikeTrack(track) },
                onCollect = { onPickCollection(track) },
            )
        }
        // The when picks exactly one state, and the order decides which one. For example, with
        // isLoading false, a feed segment, error set and loadingMore true, the error and the retry
        // button are shown, not "加载中…". In the Recent segment, neither errors nor load-more ever
        // appear, and the footer is blank unless the list is empty.
        item {
            Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                val error = state.error
                when {
                    state.isLoading -> Text("正在生成推荐…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    recentSegment -> if (list.isEmpty()) Text("还没有播放记录", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    error != null -> {
                        Text(error, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        TextButton(onClick = onRetryRecommend) { Text("重试") }
                    }
                    state.loadingMore -> Text("加载中…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    else -> TextButton(onClick = onLoadMoreRecommend) { Text("加载更多") }
                }
                // This prompt sits outside the when, so it can appear under any footer state on
                // the feed segments.
                if (!state.biliLoggedIn && !recentSegment) TextButton(onClick = onLoginBilibili) { Text("登录B站，推荐更懂你") }
            }
        }
    }
}

/** Taste mode and preferred styles; each change rebuilds the feed. */
@Composable
private fun RecommendChannels(
    state: RecommendUiState,
    updateSettings: (TasteMode, Set<String>) -> Unit,
    onOpenBilibiliFavorites: () -> Unit,
    onClose: () -> Unit,
) {
    // Each chip sends the complete (mode, topics) pair. Mode chips pass the current topics
    // unchanged, and topic chips pass the current mode unchanged.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant).padding(12.dp),
    ) {
        Text("口味模式", style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TasteMode.entries.forEach { mode ->
                FilterChip(state.tasteMode == mode, { updateSettings(mode, state.tasteTopics) }, { Text(mode.label) })
            }
        }
        // The hint line changes with state.tasteMode, so it updates only after updateSettings
        // produces a new state.
        Text(state.tasteMode.hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("喜欢的风格", Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            musicTopicLabels.forEach { (topic, label) ->
                val on = topic in state.tasteTopics
                // The tapped topic is added or removed. For example, with {a}: tapping b sends {a,
                // b}, and tapping a sends the empty set, which this code allows.
                FilterChip(on, { updateSettings(state.tasteMode, if (on) state.tasteTopics - topic else state.tasteTopics + topic) }, { Text(label) })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Neither button closes the panel by itself. "完成" calls onClose, and the panel hides
            // only when state.channelsOpen turns false.
            TextButton(onClick = onOpenBilibiliFavorites) { Text("B站收藏夹") }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onClose) { Text("完成") }
        }
    }
}

/**
 * Shows one feed row. A tap on the row itself plays the track, while the like and collect icon
 * buttons handle their own taps and do not trigger the row click.
 */
@Composable
private fun FeedTrackRow(track: Track, isCurrent: Boolean, liked: Boolean, onClick: () -> Unit, onLike: () -> Unit, onCollect: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The cover has a null content description, so accessibility services skip it and read the
        // title beside it.
        AsyncImage(track.coverUrl, null, Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)))
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            // The title of the current track is drawn in the primary colour so it stands out in
            // the feed.
            Text(
                track.title,
                color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(track.artist, maxLines = 1, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        IconButton(onClick = onLike) { Icon(if (liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, if (liked) "取消喜欢" else "喜欢") }
        IconButton(onClick = onCollect) { Icon(Icons.AutoMirrored.Filled.PlaylistAdd, "收藏") }
    }
}
