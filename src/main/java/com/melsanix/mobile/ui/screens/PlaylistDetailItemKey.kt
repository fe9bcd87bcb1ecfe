/*
 * Maps an index to the key computed from that index and its track.
 */
package com.melsanix.mobile.ui.screens

import com.melsanix.mobile.domain.Track

private data class PlaylistDetailItemKey(
    val key: (Int, Track) -> Any,
    val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any = key(i, items[i])
}
