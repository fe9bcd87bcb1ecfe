/*
 * Draws the library header as a lazy list item: a large title, a one-line summary of counts built
 * from the constructor's lists, then a gap before the next item.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.domain.Playlist

internal class LibraryHeaderItem(
    private val liked: Playlist?,
    private val locals: List<Playlist>,
    private val bili: List<Playlist>,
    private val recent: List<com.melsanix.mobile.domain.Track>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(
            "曲库",
            style = MaterialTheme.typography.displaySmall,
            color = MaterialTheme.colorScheme.onBackground,
        )
        Spacer(Modifier.height(4.dp))
        val summary = buildString {
            // Liked count and playlist count always; collected folders and
            // recent tracks only when there are any.
            append("${liked?.trackCount ?: 0} 喜欢")
            append(" · ${locals.size} 歌单")
            // Example: 12 liked tracks, 3 locals, an empty bili and 5 recent give three segments
            // joined by " · ", with the bili segment left out.
            if (bili.isNotEmpty()) append(" · ${bili.size} 收藏夹")
            if (recent.isNotEmpty()) append(" · ${recent.size} 最近")
        }
        Text(
            summary,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The 18 dp gap separates the header from whatever item follows it in the list.
        Spacer(Modifier.height(18.dp))
    }
}
