/*
 * Binds a track and its list to the play callback as a no-argument handler.
 */
package com.melsanix.mobile.ui.screens

import com.melsanix.mobile.domain.Track

internal class PlayTrackInListAction(
    private val onPlayTrack: (Track, List<Track>) -> Unit,
    private val track: Track,
    private val list: List<Track>
) : Function0<Unit> {
    override fun invoke() {
        onPlayTrack(track, list)
    }
}
