/*
 * Binds one track so a no-argument click handler removes it, passing only the track's id.
 */
package com.melsanix.mobile.ui.screens

import com.melsanix.mobile.domain.Track

internal class RemoveTrackAction(
    private val onRemove: (String) -> Unit,
    private val track: Track,
) : () -> Unit {
    override fun invoke() {
        onRemove(track.id)
    }
}
