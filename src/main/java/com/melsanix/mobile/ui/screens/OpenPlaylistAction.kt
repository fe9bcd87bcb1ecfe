/*
 * Binds one playlist to a callback as a no-argument function that opens that playlist.
 */
package com.melsanix.mobile.ui.screens

import com.melsanix.mobile.domain.Playlist

private class OpenPlaylistAction(private val onOpenPlaylist: (Playlist) -> Unit, private val pl: Playlist) : () -> Unit {
    override fun invoke() {
        onOpenPlaylist(pl)
    }
}
