/*
 * Callback with no arguments that passes the captured playlist's id to onAddSeriesTo.
 */
package com.melsanix.mobile.ui.components

import com.melsanix.mobile.domain.Playlist

internal class LocalCollectPageAddSeriesTo(
    val onAddSeriesTo: (String) -> Unit,
    val pl: Playlist
) : Function0<Unit> {
    override fun invoke() {
        onAddSeriesTo(pl.id)
    }
}
