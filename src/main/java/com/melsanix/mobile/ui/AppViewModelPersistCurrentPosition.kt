/*
 * Suspending AppViewModel extension that passes a track's playback snapshot straight to
 * saveSnapshot, with every argument unchanged and in the same order.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.PlaybackState
import com.melsanix.mobile.domain.RecommendationEvent
import com.melsanix.mobile.domain.Track
import kotlinx.coroutines.Job

// 在协程中保存当前曲目的播放快照（进度、播放状态及可选的推荐事件样本）。
suspend fun AppViewModel.persistCurrentPosition(
    flushListening: Boolean,
    previousSave: Job?,
    sample: RecommendationEvent?,
    t: Track,
    pb: PlaybackState,
    pos: Long,
) {
    saveSnapshot(flushListening, previousSave, sample, t, pb, pos)
}
