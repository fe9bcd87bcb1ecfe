/*
 * Renders the recent-plays header, plus a placeholder line when the recent list is empty. This
 * function draws no track rows.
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
import com.melsanix.mobile.domain.Track

@Composable
internal fun LazyItemScope.RecentSection(
    recent: List<Track>,
    onClearRecent: () -> Unit,
    onOpenRecent: () -> Unit = {},
) {
    // An empty list hides both header actions by passing null labels and a null clear handler.
    // onExtra is always passed, but it has no label in that case.
    HomeSection(
        "最近播放",
        actionLabel = if (recent.isNotEmpty()) "清空" else null,
        onAction = if (recent.isNotEmpty()) onClearRecent else null,
        extraLabel = if (recent.isNotEmpty()) "全部" else null,
        onExtra = onOpenRecent,
    )
    Spacer(Modifier.height(8.dp))
    if (recent.isEmpty()) {
        Text("听过的歌会出现在这里", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}
