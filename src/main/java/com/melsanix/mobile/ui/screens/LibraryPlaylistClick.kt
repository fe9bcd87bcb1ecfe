/*
 * Binds one playlist to onOpenPlaylist as a no-argument handler, so each row gets its own click
 * object.
 */
package com.melsanix.mobile.ui.screens

import com.melsanix.mobile.domain.Playlist

internal class LibraryPlaylistClick(
    private val onOpenPlaylist: (Playlist) -> Unit,
    private val pl: Playlist,
) : Function0<Unit> {
    override fun invoke() {
        onOpenPlaylist(pl)
    }
}
