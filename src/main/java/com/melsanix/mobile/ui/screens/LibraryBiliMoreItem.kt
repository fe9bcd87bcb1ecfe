/*
 * Renders one clickable text row for a lazy list whose label includes bili.size, and calls
 * onOpenBiliList when tapped.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.domain.Playlist

internal class LibraryBiliMoreItem(
    private val bili: List<Playlist>,
    private val onOpenBiliList: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(
            "查看全部 ${bili.size} 个收藏夹 →",
            modifier = Modifier
                .clickable(onClick = onOpenBiliList)
                .padding(vertical = 12.dp),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
