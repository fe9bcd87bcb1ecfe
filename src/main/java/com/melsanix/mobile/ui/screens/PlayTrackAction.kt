/*
 * A no-argument function that passes its track, together with the captured recent list, to
 * onPlayTrack.
 */
package com.melsanix.mobile.ui.screens

import com.melsanix.mobile.domain.Track

internal class PlayTrackAction(
    private val track: Track,
    private val recent: List<Track>,
    private val onPlayTrack: (Track, List<Track>) -> Unit,
) : () -> Unit {
    override fun invoke() = onPlayTrack(track, recent)
}
