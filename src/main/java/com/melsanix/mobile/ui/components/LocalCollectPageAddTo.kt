/*
 * Callback with no arguments that passes the captured playlist's id to onAddTo.
 */
package com.melsanix.mobile.ui.components

import com.melsanix.mobile.domain.Playlist

internal class LocalCollectPageAddTo(
    val onAddTo: (String) -> Unit,
    val pl: Playlist
) : Function0<Unit> {
    override fun invoke() {
        onAddTo(pl.id)
    }
}
