package com.melsanix.mobile.ui.screens

import com.melsanix.mobile.domain.Track

/**
 * Passes the list together with the track, so playback gets both.
 */
internal class PlayTrackAction(
    private val onPlayTrack: (Track, List<Track>) -> Unit,
    private val track: Track,
    private val tracks: List<Track>,
) : () -> Unit {
    override fun invoke() {
        onPlayTrack(track, tracks)
    }
}
