/*
 * Launches in viewModelScope, expands the track into its series, picks the start episode and
 * passes the whole list to playTrack as the queue.
 */
package com.melsanix.mobile.ui

import androidx.lifecycle.viewModelScope
import com.melsanix.mobile.domain.Track
import kotlinx.coroutines.launch

/**
 * 合集连播：展开当前视频（或给定 track）所在的完整合集，以整个合集为队列，从当前集起播。
 * 单集视频则提示并不接管。
 */
fun AppViewModel.playSeriesContinuous(track: Track? = null) {
    viewModelScope.launch {
        // With no argument and nothing playing, the coroutine ends without any toast.
        val base = track ?: playback.value.current ?: return@launch
        ensureService()
        _toast.value = "正在展开合集…"
        val episodes = expandIfSeries(base)
        // Empty and one-item expansions both stop here.
        if (episodes.size <= 1) {
            _toast.value = "这是单集视频，没有可连播的合集"
            return@launch
        }
        // A bvid-only match counts only when no episode has a bvid-and-cid or
        // exact id match. With no match, play starts at episode 0.
        val exactIndex = episodes.indexOfFirst { it.id == base.id || (it.bvid == base.bvid && it.cid == base.cid) }
        // Example: base cid 2, with episodes of the same bvid and cids 1, 2, 3, gives startIndex
        // 1, shown as episode 2.
        val startIndex = if (exactIndex >= 0) exactIndex else episodes.indexOfFirst {
            it.id == base.id || (it.bvid == base.bvid && it.cid == base.cid) || it.bvid == base.bvid
        }.let { if (it >= 0) it else 0 }
        val startEpisode = episodes[startIndex]
        val contextLabel = "合集连播 · ${episodes.size} 集"
        // A blank bvid falls back to the track id.
        val historyId = "series-${base.bvid.ifBlank { base.id }}"
        playTrack(
            startEpisode,
            episodes,
            false,
            false,
            contextLabel,
            historyId,
        )
        _toast.value = "合集连播 · 共 ${episodes.size} 集（从第 ${startIndex + 1} 集）"
    }
}
