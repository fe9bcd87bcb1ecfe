/*
 * Binds a track to the play callback and uses the videos of the captured state as the queue.
 */
package com.melsanix.mobile.ui.screens

import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.UpSpaceUiState

/**
 * 投稿视频：以当前页的视频列表作为播放队列
 */
internal class PlayVideoAction(
    private val onPlayTrack: (Track, List<Track>) -> Unit,
    private val track: Track,
    private val state: UpSpaceUiState
) : Function0<Unit> {
    override fun invoke() {
        onPlayTrack(track, state.videos)
    }
}
