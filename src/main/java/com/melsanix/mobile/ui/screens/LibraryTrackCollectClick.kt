/*
 * Binds one track to onCollectTrack as a no-argument handler for a row's collect action.
 */
package com.melsanix.mobile.ui.screens

internal class LibraryTrackCollectClick(
    private val onCollectTrack: (com.melsanix.mobile.domain.Track) -> Unit,
    private val track: com.melsanix.mobile.domain.Track,
) : Function0<Unit> {
    override fun invoke() {
        onCollectTrack(track)
    }
}
