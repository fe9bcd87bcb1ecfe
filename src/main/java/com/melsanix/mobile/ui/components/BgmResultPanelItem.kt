/*
 * Adds one lazy-list entry per track: a track row whose tap and play button both call onPlayNow,
 * with icon buttons for the other two actions, followed by a divider drawn in the line colour at
 * reduced alpha.
 */
package com.melsanix.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.melsanix.mobile.domain.Track

/**
 * Extension on LazyListScope, so it must be called inside a lazy list's content block; each
 * callback receives the Track of its own row, and an empty list adds no entries.
 */
internal fun LazyListScope.bgmResultPanelItems(
    items: List<Track>,
    onPlayNow: (Track) -> Unit,
    line: Color,
    onPlayNext: (Track) -> Unit,
    onCollect: (Track) -> Unit,
) {
    // No key is given, so entries are identified by position; each entry emits its row and then a
    // divider, so the last track is followed by a divider too.
    items(items) { track ->
        TrackRow(
            track = track,
            onClick = { onPlayNow(track) },
            menuContent = {
                Row {
                    // Same action as tapping the row itself, since both call onPlayNow.
                    IconButton(onClick = { onPlayNow(track) }) {
                        // All three icons pass a null contentDescription, so these buttons carry
                        // no spoken label.
                        Icon(
                            imageVector = Icons.Filled.PlayArrow,
                            contentDescription = null
                        )
                    }
                    IconButton(onClick = { onPlayNext(track) }) {
                        Icon(
                            imageVector = Icons.Filled.Add,
                            contentDescription = null
                        )
                    }
                    IconButton(onClick = { onCollect(track) }) {
                        Icon(
                            imageVector = Icons.Filled.FavoriteBorder,
                            contentDescription = null
                        )
                    }
                }
            }
        )
        // 1dp divider between rows
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(
                    color = line
                        .copy(alpha = 0.45f)
                )
        )
    }
}
