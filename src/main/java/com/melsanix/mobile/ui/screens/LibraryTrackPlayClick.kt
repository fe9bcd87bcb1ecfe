/*
 * Binds a track and the recent list to onPlayTrack, so a tap passes the track together with the
 * whole list.
 */
package com.melsanix.mobile.ui.screens

internal class LibraryTrackPlayClick(
    private val onPlayTrack: (com.melsanix.mobile.domain.Track, List<com.melsanix.mobile.domain.Track>) -> Unit,
    private val track: com.melsanix.mobile.domain.Track,
    private val recent: List<com.melsanix.mobile.domain.Track>,
) : Function0<Unit> {
    override fun invoke() {
        onPlayTrack(track, recent)
    }
}
