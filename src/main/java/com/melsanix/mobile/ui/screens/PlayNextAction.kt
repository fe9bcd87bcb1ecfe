/*
 * Binds one track to the play-next callback so a no-argument click handler can pass it on.
 */
package com.melsanix.mobile.ui.screens

import com.melsanix.mobile.domain.Track

internal class PlayNextAction(
    private val onPlayNext: (Track) -> Unit,
    private val track: Track,
) : () -> Unit {
    override fun invoke() {
        onPlayNext(track)
    }
}
