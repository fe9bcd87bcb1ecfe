/*
 * Binds one track to the replace callback so a no-argument click handler can pass the whole track
 * on.
 */
package com.melsanix.mobile.ui.screens

import com.melsanix.mobile.domain.Track

internal class ReplaceTrackAction(
    private val onReplaceTrack: (Track) -> Unit,
    private val track: Track,
) : () -> Unit {
    override fun invoke() {
        onReplaceTrack(track)
    }
}
