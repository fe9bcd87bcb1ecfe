/*
 * Wraps a track and its callback as a no-argument function, so invoking it hands that track to
 * onCollectTrack.
 */
package com.melsanix.mobile.ui.screens

import com.melsanix.mobile.domain.Track

internal class CollectTrackAction(
    private val track: Track,
    private val onCollectTrack: (Track) -> Unit,
) : () -> Unit {
    override fun invoke() = onCollectTrack(track)
}
