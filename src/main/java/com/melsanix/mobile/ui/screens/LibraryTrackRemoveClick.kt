/*
 * Binds a track to onRemoveRecent as a no-argument handler that passes only the track's id.
 */
package com.melsanix.mobile.ui.screens

internal class LibraryTrackRemoveClick(
    private val onRemoveRecent: (String) -> Unit,
    private val track: com.melsanix.mobile.domain.Track,
) : Function0<Unit> {
    override fun invoke() {
        onRemoveRecent(track.id)
    }
}
