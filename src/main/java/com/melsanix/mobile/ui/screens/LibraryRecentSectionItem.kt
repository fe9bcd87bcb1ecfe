/*
 * Renders the recent section's heading as a lazy list item, adding a placeholder text when recent
 * is empty; it draws no track rows itself.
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
import com.melsanix.mobile.ui.components.SectionTitle

internal class LibraryRecentSectionItem(
    private val recent: List<com.melsanix.mobile.domain.Track>,
    private val onOpenRecent: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SectionTitle(
            "最近播放",
            extra = if (recent.isEmpty()) null else {
                { LibraryRecentAllAction(onOpenRecent = onOpenRecent)() }
            },
        )
        Spacer(Modifier.height(8.dp))
        if (recent.isEmpty()) {
            Text(
                "听过的歌会出现在这里",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
