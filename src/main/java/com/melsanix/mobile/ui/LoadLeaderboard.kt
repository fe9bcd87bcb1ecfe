package com.melsanix.mobile.ui

import com.melsanix.mobile.data.musicRanking
import com.melsanix.mobile.domain.Playlist
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/** The id of 排行榜, Bilibili's ranking of the music zone shown as a read-only playlist. */
internal const val LEADERBOARD_ID = "leaderboard"

/** Loads the ranking whole, in its order; seq 与 playlistOpenSeq 不一致时丢弃结果。 */
internal suspend fun AppViewModel.loadLeaderboard(playlist: Playlist, seq: Int) {
    val result = runCatching { biliApi.musicRanking() }
    if (seq != playlistOpenSeq || !currentCoroutineContext().isActive) return
    val tracks = result.getOrElse { e ->
        _playlistDetail.value = PlaylistDetailUiState(playlist = playlist, loading = false, error = e.message ?: "加载失败", requestSeq = seq)
        return
    }
    _playlistDetail.value = PlaylistDetailUiState(
        playlist = playlist.copy(coverUrl = tracks.firstOrNull()?.coverUrl, trackCount = tracks.size),
        tracks = tracks,
        loading = false,
        page = 1,
        hasMore = false,
        total = tracks.size,
        error = if (tracks.isEmpty()) "排行榜为空" else null,
        requestSeq = seq,
    )
}
