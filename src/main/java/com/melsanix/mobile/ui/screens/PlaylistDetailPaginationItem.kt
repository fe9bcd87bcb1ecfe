/*
 * Draws a row with previous and next page buttons around a label showing the current page, an
 * estimated page count and the track total. The page count comes from the total when it is known,
 * and otherwise from whether more pages remain. Both buttons are disabled while a page is loading.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melsanix.mobile.ui.PlaylistDetailUiState

@Composable
internal fun LazyItemScope.PlaylistDetailPaginationItem(
    state: PlaylistDetailUiState,
    onPrevPage: () -> Unit,
    onNextPage: () -> Unit,
) {
    // Pages hold 40 tracks each
    val pageCount = when {
        // Rounds up: a total of 81 gives (81 + 39) / 40 = 3 pages.
        state.total > 0 -> ((state.total + 39) / 40).coerceAtLeast(1)
        // Without a total, the count runs one page past the current one while more pages remain.
        state.hasMore -> state.page + 1
        else -> state.page.coerceAtLeast(1)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(
            onClick = onPrevPage,
            enabled = state.page > 1 && !state.loadingMore,
        ) {
            Text(text = "上一页")
        }
        Text(
            text = if (state.loadingMore) "加载中…" else "第 ${state.page} 页" +
                (if (state.total > 0) " / 约 $pageCount 页 · ${state.total} 首" else ""),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Next stays enabled past the estimated count when the state reports more pages.
        TextButton(
            onClick = onNextPage,
            enabled = (state.hasMore || state.page < pageCount) && !state.loadingMore,
        ) {
            Text(text = "下一页")
        }
    }
}
