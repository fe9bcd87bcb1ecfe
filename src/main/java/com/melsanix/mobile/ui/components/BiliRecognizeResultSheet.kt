/*
 * Shows the identified BGM tags and the matching tracks in a modal bottom sheet. Tapping a row
 * passes that track together with the whole result list to onPlay, so the caller can queue every
 * result.
 */
package com.melsanix.mobile.ui.components

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.BiliRecognizeUiState

/**
 * B站识别结果列表，点击条目时连同整个结果列表一起播放
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BiliRecognizeResultSheet(
    state: BiliRecognizeUiState,
    onDismiss: () -> Unit,
    onPlay: (Track, List<Track>) -> Unit,
) = ModalBottomSheet(onDismissRequest = onDismiss) {
    // The tags are joined with an ideographic comma. An empty tag list leaves only the prefix
    // text.
    Text("识别到的 BGM：" + state.tags.joinToString("、"), Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleSmall)
    // With no tracks the notice is shown, and the LazyColumn below is still composed but empty.
    if (state.tracks.isEmpty()) Text("B 站上没有找到对应的歌", Modifier.padding(16.dp))
    LazyColumn {
        // No item key, so rows are tracked by position; clicking queues the whole result list.
        items(state.tracks) { track ->
            TrackRow(track, onClick = { onPlay(track, state.tracks) })
        }
    }
}
