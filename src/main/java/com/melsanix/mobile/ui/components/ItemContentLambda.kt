package com.melsanix.mobile.ui.components

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.BiliRecognizeUiState

/**
 * B站识别结果列表，点击条目时连同整个结果列表一起播放
 */
@Composable
fun BiliRecognizeResultSheet(
    state: BiliRecognizeUiState,
    onPlay: (Track, List<Track>) -> Unit,
) {
    LazyColumn {
        // No item key, so rows are tracked by position; clicking queues the whole result list.
        items(state.tracks) { track ->
            TrackRow(track, onClick = { onPlay(track, state.tracks) })
        }
    }
}
