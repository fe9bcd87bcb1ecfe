/*
 * Renders the header of one lazy-list row for a set of playlists: a section title, plus a tappable
 * text action that calls onOpenBiliList, followed by a fixed 10dp gap. The action is chosen on
 * each composition from the current bili list, so the header changes as that list fills or
 * empties.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.ui.components.SectionTitle

internal class BiliFavoritesSectionItem(private val bili: List<Playlist>, private val onOpenBiliList: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionTitle(
            title = "B站收藏",
            // The "all" link is only shown when there is something to list
            action = if (bili.isNotEmpty()) {
                {
                    Text(
                        text = "全部", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier
                            .clickable(onClick = onOpenBiliList)
                            .padding(4.dp),
                    )
                }
            } else {
                // Passing null gives SectionTitle no action content, so an empty bili list renders
                // the bare title.
                null
            },
        )
        Spacer(Modifier.height(10.dp))
    }
}
