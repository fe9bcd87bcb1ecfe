/*
 * Draws search as a single LazyColumn that switches between the liquid pieces and plain Material
 * rows, depending on isLiquidTheme(). The query, the filter, suggestions, results and paging flags
 * all come from SearchUiState, and the screen only forwards edits and taps. Loading more can start
 * in two ways: a scroll watcher near the end of the list, or a tappable "加载更多" row shown while
 * hasMore is true and loadingMore is false. When replacingTitle is non-null, the heading changes
 * and a banner with a cancel action is added.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.SearchUiState
import com.melsanix.mobile.ui.components.TrackRow
import com.melsanix.mobile.ui.liquid.LiquidSearchLazyItem
import com.melsanix.mobile.ui.liquid.LoadMoreCollector
import com.melsanix.mobile.ui.liquid.LoadableFilterFlow
import com.melsanix.mobile.ui.liquid.RecentSection
import com.melsanix.mobile.ui.liquid.ResultsFooter
import com.melsanix.mobile.ui.liquid.SuggestionsItem
import com.melsanix.mobile.ui.liquid.TrackRowItem
import com.melsanix.mobile.ui.theme.isLiquidTheme
import com.melsanix.mobile.ui.theme.liquidTokens

/** The search tab and the search over the immersive video; the Canvas theme draws it with the liquid pieces. */
@Composable
fun SearchScreen(
    state: SearchUiState,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onTogglePlatform: (Boolean) -> Unit = {},
    onPick: (Track) -> Unit,
    onCollect: (Track) -> Unit,
    onOpenAiForSearch: (() -> Unit)? = null,
    onSubmitPaste: (() -> Unit)? = null,
    replacingTitle: String? = null,
    onCancelReplace: (() -> Unit)? = null,
    recent: List<Track> = emptyList(),
    modifier: Modifier = Modifier,
    onSuggestionClick: (String) -> Unit,
    onLoadMore: () -> Unit,
) {
    // Read once per composition. This one flag chooses every liquid/plain branch below.
    val liquid = isLiquidTheme()
    // The focus manager is cleared before each search or suggestion tap so the keyboard closes.
    val focus = LocalFocusManager.current
    // The list state is remembered so the scroll position survives recomposition. The load-more
    // watcher reads this same state.
    val listState = rememberLazyListState()
    // Loads the next page when the last rows come into view; the filter reads this state, so it restarts with it.
    LaunchedEffect(listState, state) {
        // True when the last visible index is within three of the item count. With 20 items, index
        // 17 gives 17 >= 17, which is true, while 16 gives false. An empty list gives 0 >= -3,
        // which is true. snapshotFlow emits only when this boolean changes.
        val nearEnd = snapshotFlow { (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= listState.layoutInfo.totalItemsCount - 3 }
        // The near-end flow and the current state go to LoadableFilterFlow. Each value it passes
        // on reaches a LoadMoreCollector built around onLoadMore.
        LoadableFilterFlow(nearEnd, state).collect(LoadMoreCollector(onLoadMore))
    }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Passing listState here is what lets the watcher above see this list's layout.
    LazyColumn(modifier.fillMaxSize(), listState, PaddingValues(horizontal = 20.dp, vertical = 12.dp)) {
        if (liquid) {
            // The liquid heading is an object whose Content() is called with that object as the
            // receiver.
            item { with(LiquidSearchLazyItem(replacingTitle, onOpenAiForSearch, liquidTokens())) { Content() } }
        } else {
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (replacingTitle != null) "换一首" else "搜索", Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
                    // The AI entry is hidden while replacing a track, and also when no callback is
                    // given.
                    if (onOpenAiForSearch != null && replacingTitle == null) {
                        Text("AI 搜", Modifier.clickable(onClick = onOpenAiForSearch).padding(8.dp), color = muted)
                    }
                }
            }
        }
        if (replacingTitle != null) {
            item {
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The banner names the track being replaced. Cancel appears only when
                    // onCancelReplace is provided.
                    Text("替换「$replacingTitle」：选一首搜索结果", Modifier.weight(1f), color = muted)
                    if (onCancelReplace != null) Text("取消", Modifier.clickable(onClick = onCancelReplace).padding(8.dp))
                }
            }
        }
        item {
            // The field is controlled by state.query, so typed text appears only after
            // onQueryChange updates the state. The trailing icon and the IME search action both
            // clear focus first and then call onSearch.
            OutlinedTextField(
                state.query, onQueryChange,
                Modifier.fillMaxWidth().padding(top = 12.dp),
                placeholder = { Text("搜索歌曲、视频，或粘贴链接") },
                trailingIcon = { IconButton(onClick = { focus.clearFocus(); onSearch() }) { Icon(Icons.Outlined.Search, "搜索") } },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { focus.clearFocus(); onSearch() }),
            )
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chip sends the opposite of the current musicOnly value and shows the value
                // it receives back.
                FilterChip(state.musicOnly, { onTogglePlatform(!state.musicOnly) }, { Text("只看音乐区") })
                // The paste chip is never drawn as selected. It appears only when there is a
                // callback and a non-blank query.
                if (onSubmitPaste != null && state.query.isNotBlank()) FilterChip(false, onSubmitPaste, { Text("解析链接") })
            }
        }
        if (liquid) {
            item { with(SuggestionsItem(state, focus, onSuggestionClick)) { Content() } }
        } else {
            // In the plain theme, each suggestion is its own lazy row. Tapping one clears focus
            // and then passes the text to onSuggestionClick.
            items(state.suggestions) { s ->
                Text(s, Modifier.fillMaxWidth().clickable { focus.clearFocus(); onSuggestionClick(s) }.padding(vertical = 10.dp))
            }
        }
        if (state.isSearching) item { Text("搜索中…", Modifier.padding(vertical = 16.dp), color = muted) }
        // Result keys are bare ids, and recent keys are prefixed with "recent-". This keeps the
        // keys distinct even if both lists were shown in the same LazyColumn.
        items(state.results, key = { it.id }) { track ->
            if (liquid) {
                with(TrackRowItem(track, onPick, onCollect)) { Content() }
            } else {
                TrackRow(track, onClick = { onPick(track) }, onCollect = { onCollect(track) })
            }
        }
        if (liquid) {
            item { with(ResultsFooter(state)) { Content() } }
        } else {
            item {
                state.message?.let { Text(it, Modifier.padding(vertical = 8.dp), color = muted) }
                // The count reads results.size / max(total, size). For example, total 50 with 20
                // loaded shows "20 / 50", and total 10 with 12 loaded shows "12 / 12". It is
                // hidden when total is 0.
                if (state.results.isNotEmpty() && state.total > 0) Text("已显示 ${state.results.size} / ${maxOf(state.total, state.results.size)}", color = muted)
            }
        }
        // These two rows exclude each other: while a page is loading, the tappable row is replaced
        // by the loading text.
        if (state.loadingMore) item { Text("加载中…", Modifier.padding(vertical = 12.dp), color = muted) }
        if (state.hasMore && !state.loadingMore) {
            item { Text("加载更多", Modifier.fillMaxWidth().clickable(onClick = onLoadMore).padding(vertical = 12.dp), color = muted) }
        }
        // Recent plays fill the empty screen only when there is no query and no results. The plain
        // branch shows at most 12, while the liquid section receives the whole list.
        if (state.query.isBlank() && state.results.isEmpty() && recent.isNotEmpty()) {
            if (liquid) {
                item { with(RecentSection(recent, onPick)) { Content() } }
            } else {
                item { Text("最近播放", Modifier.padding(top = 20.dp, bottom = 8.dp), style = MaterialTheme.typography.titleMedium) }
                items(recent.take(12), key = { "recent-" + it.id }) { track -> TrackRow(track, onClick = { onPick(track) }, onCollect = { onCollect(track) }) }
            }
        }
    }
}
