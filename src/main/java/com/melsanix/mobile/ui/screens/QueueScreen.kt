/*
 * Shows the play queue together with a search field. The field filters the queue locally and, on
 * submit, asks for Bilibili results, which are listed below the queue in the same LazyColumn. The
 * filter is recomputed from queue and searchState.query on every composition. Drag positions live
 * in three remembered state holders that are shared with the row builder. Reaching the end of the
 * list requests the next Bilibili page, and every change to the queue, playback or search goes out
 * through callbacks.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FindReplace
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.PlayModeLabel
import com.melsanix.mobile.ui.QueueSearchUiState

/**
 * The same value sets the fixed height of every QueueTrackRow and, converted to pixels, is passed
 * to the row builder for dragging, so the two stay in step.
 */
private val QueueRowHeight = 64.dp

/** The play queue: reorder by long-press drag, remove, play next, replace, shuffle, and a search in the queue and on Bilibili. */
@Composable
fun QueueScreen(
    queue: List<Track>,
    currentId: String?,
    playMode: PlayModeLabel,
    sourceLabel: String?,
    searchState: QueueSearchUiState,
    onClearSearch: () -> Unit,
    onPlay: (Track, List<Track>) -> Unit,
    onTogglePlayMode: () -> Unit,
    onRemove: (String) -> Unit,
    onSearchSong: (Track) -> Unit,
    onDownloadTrack: (Track) -> Unit,
    onToggleFavorite: () -> Unit,
    onDownloadCurrent: () -> Unit,
    onMove: (Int, Int) -> Unit,
    onClearQueue: () -> Unit,
    onCollectSong: () -> Unit,
    onSearchQueueSong: (String) -> Unit,
    onLoadMoreQueueSearch: () -> Unit,
    onSubmitQueueSearch: () -> Unit,
    onQueueSearchPlay: (Track) -> Unit,
    onShuffle: () -> Unit,
    onPlayNext: (Track) -> Unit,
    modifier: Modifier = Modifier,
) {
    val query = searchState.query
    // Matching uses the trimmed query, without regard to case, against title or artist. For
    // example, " jas " becomes "jas" and keeps a track titled "Jasmine Flower". A blank query
    // shows the whole queue.
    val needle = query.trim()
    val displayTracks = if (needle.isEmpty()) queue else queue.filter {
        it.title.contains(needle, ignoreCase = true) || it.artist.contains(needle, ignoreCase = true)
    }
    val results = searchState.results
    // The drag start and target begin at -1, which is not a valid row index, and the offset begins
    // at 0. The row builder receives all three holders.
    val dragFrom = remember { mutableIntStateOf(-1) }
    val dragTo = remember { mutableIntStateOf(-1) }
    val dragOffsetY = remember { mutableFloatStateOf(0f) }
    // The pixel value depends on screen density; for example, 64 dp is 192 px at density 3.
    val itemH = with(LocalDensity.current) { QueueRowHeight.toPx() }
    val listState = rememberLazyListState()
    // Reaching the last row asks for the next page of Bilibili results.
    LaunchedEffect(listState, results.size, searchState.hasMore) {
        // totalItemsCount counts headers, queue rows, labels and the loading row, so this is true
        // only at the bottom of the whole list. snapshotFlow emits only when the value changes, so
        // staying at the bottom asks once. Because the effect is keyed on results.size and
        // hasMore, it restarts when either changes, captures the current values and checks the
        // bottom again.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index == listState.layoutInfo.totalItemsCount - 1 }
            .collect { atEnd -> if (atEnd && searchState.hasMore && results.isNotEmpty()) onLoadMoreQueueSearch() }
    }
    Column(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClearSearch) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            Column(Modifier.weight(1f)) {
                Text("播放队列", style = MaterialTheme.typography.titleMedium)
                // The count is the full queue size even while a filter hides rows. A null source
                // label reads 正在播放.
                Text("${sourceLabel ?: "正在播放"} · ${queue.size} 首", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            IconButton(onClick = onTogglePlayMode) { PlayModeIcon(playMode).invoke() }
            IconButton(onClick = onToggleFavorite) { Icon(Icons.Outlined.FavoriteBorder, "喜欢当前") }
            IconButton(onClick = onCollectSong) { Icon(Icons.AutoMirrored.Filled.PlaylistAdd, "收藏当前") }
            IconButton(onClick = onDownloadCurrent) { Icon(Icons.Filled.Download, "缓存当前") }
            IconButton(onClick = onClearQueue) { Icon(Icons.Filled.DeleteSweep, "清空队列") }
        }
        OutlinedTextField(
            value = query,
            onValueChange = onSearchQueueSong,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            placeholder = { Text("在队列中查找，回车搜索B站") },
            singleLine = true,
            trailingIcon = { TextButton(onClick = onSubmitQueueSearch) { Text("搜B站") } },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSubmitQueueSearch() }),
        )
        LazyColumn(Modifier.weight(1f), state = listState) {
            item { QueueSearchHeader(query).invoke(this) }
            item { QueueHeaderContent(query, displayTracks, onShuffle).invoke(this) }
            if (displayTracks.isEmpty()) item { EmptyQueueMessage(query).invoke(this) }
            items(
                displayTracks.size,
                key = QueueScreenItemsIndexedKeyLambda({ _, t -> (t as Track).id }, displayTracks),
                contentType = QueueScreenItemsIndexedContentTypeLambda(displayTracks),
            ) { index ->
                // Dragging reorders the full queue, so it is offered only while the list is unfiltered.
                QueueScreenItemsIndexedContent(
                    displayTracks, queue, currentId, onRemove, needle.isEmpty(), onMove, itemH,
                    onPlay, onSearchSong, onPlayNext, dragFrom, dragTo, dragOffsetY,
                    onDownloadTrack,
                ).invoke(this, index)
            }
            // The section stays while results or a message remain, so clearing the query alone
            // does not hide earlier Bilibili results.
            if (needle.isNotEmpty() || results.isNotEmpty() || searchState.message != null) {
                item { QueueSectionLabel("B站搜索") }
                searchState.message?.let { msg -> item { QueueMessageItem(msg).invoke(this) } }
                items(
                    results.size,
                    key = QueueScreenItemsKeyLambda({ "search:" + (it as Track).id }, results),
                    contentType = QueueScreenItemsContentTypeLambda(QueueScreenItemsNullContentType, results),
                ) { index -> QueueScreenItemsContent(results, onQueueSearchPlay).invoke(this, index) }
                // This row also counts toward totalItemsCount, so the end check above sees it
                // while loading.
                if (searchState.loadingMore) item { QueueMessageItem("加载中…").invoke(this) }
            }
        }
    }
}

@Composable
internal fun QueueSectionLabel(text: String) {
    // The 20 dp start padding matches QueueTrackRow's start padding, so section labels line up
    // with the rows.
    Text(
        text = text,
        modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** One queue row; [offsetY] moves the dragged row with the finger. Null actions show no button. */
@Composable
internal fun QueueTrackRow(
    track: Track,
    isCurrent: Boolean,
    onClick: () -> Unit,
    onRemove: (() -> Unit)?,
    onReplace: (() -> Unit)? = null,
    onPlayNext: (() -> Unit)? = null,
    label: String? = null,
    dragging: Boolean = false,
    offsetY: Float = 0f,
    modifier: Modifier = Modifier,
    onDownload: (() -> Unit)? = null,
) {
    val titleColor = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground
    // graphicsLayer comes first, so the row and its background are drawn shifted by offsetY while
    // the layout, and the neighbouring rows, stay in place. The fixed height keeps every row
    // exactly QueueRowHeight tall.
    Row(
        modifier
            .graphicsLayer { translationY = offsetY }
            .fillMaxWidth()
            .height(QueueRowHeight)
            .background(if (dragging) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(start = 20.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label slot exists only when a label is given, so rows without a label start their
        // title at the padding.
        if (label != null) {
            Text(label, Modifier.width(32.dp), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Column(Modifier.weight(1f)) {
            Text(track.title, color = titleColor, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            // The current track is marked in two ways: a primary title color and a 正在播放 prefix on
            // the artist line.
            Text(
                if (isCurrent) "正在播放 · ${track.artist}" else track.artist,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Buttons appear in the order play next, replace, download, remove, and each appears only
        // when its action is non-null.
        onPlayNext?.let { IconButton(onClick = it) { Icon(Icons.AutoMirrored.Filled.QueueMusic, "下一首播放") } }
        onReplace?.let { IconButton(onClick = it) { Icon(Icons.Filled.FindReplace, "替换") } }
        onDownload?.let { IconButton(onClick = it) { Icon(Icons.Filled.Download, "下载") } }
        onRemove?.let { IconButton(onClick = it) { Icon(Icons.Filled.Close, "移除") } }
    }
}
