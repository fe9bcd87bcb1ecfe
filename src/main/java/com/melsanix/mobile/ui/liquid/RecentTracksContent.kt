/*
 * Emits one LiquidShelfCard for each of the first 12 recent tracks, showing the title, the artist
 * and the cover.
 */
package com.melsanix.mobile.ui.liquid

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.melsanix.mobile.domain.Track

internal class RecentTracksContent(
    val browseRecent: List<Track>,
    val onPlayTrack: (Track) -> Unit,
) {

    @Composable
    fun Content() {
        // take(12) returns the whole list when it holds fewer than 12 tracks, and an empty list
        // draws nothing.
        browseRecent.take(12).forEach { track ->
            val title = track.title
            val artist = track.artist
            val coverUrl = track.coverUrl
            // The click lambda is keyed on the callback and the track, so a card keeps the same
            // lambda until one of them changes.
            val onClick = remember(onPlayTrack, track) {
                { onPlayTrack(track) }
            }
            LiquidShelfCard(
                title = title,
                subtitle = artist,
                coverUrl = coverUrl,
                onClick = onClick,
            )
        }
    }
}
