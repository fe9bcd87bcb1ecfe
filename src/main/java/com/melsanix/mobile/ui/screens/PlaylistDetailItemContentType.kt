/*
 * Looks up the track at the index, then always returns null.
 */
package com.melsanix.mobile.ui.screens

import com.melsanix.mobile.domain.Track

private data class PlaylistDetailItemContentType(
    val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = items[i].let { null }
}
