/*
 * Draws the header row above the queue list. A label fills the free width, and when the queue is
 * not filtered a shuffle button sits at the right end. Both choices depend on whether the search
 * query is blank after trimming.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.domain.Track

internal class QueueHeaderContent(
    private val query: String,
    private val displayTracks: List<Track>,
    private val onShuffle: () -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank query gives a playlist label with a long-press-to-reorder hint, and any
            // other query gives "matching results". weight(1f) pushes the shuffle text to the end.
            Text(
                text = if (query.trim().isEmpty()) "播放列表 · 长按拖动排序" else "匹配结果",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // Shuffling is only offered for the full, unfiltered queue
            if (displayTracks.size > 1 && query.trim().isEmpty()) {
                Text(
                    text = "打乱",
                    modifier = Modifier
                        .clickable(onClick = onShuffle)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
