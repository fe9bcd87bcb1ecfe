/*
 * Builds the pager row at the foot of the works grid, with a previous button, a page label and a
 * next button, all driven by the state's page, total, hasMore and loadingMore fields.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.ui.UpSpaceUiState
import kotlin.ranges.coerceAtLeast

/**
 * 分页
 */
internal class PagerItem(
    private val state: UpSpaceUiState,
    private val onPrevPage: () -> Unit,
    private val muted: Color,
    private val onNextPage: () -> Unit
) {
    /**
     * Example: total 81 gives (81 + 39) / 40 = 3 pages, but with total 0, hasMore false and page 2
     * the count is 2, so next is disabled.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // 有 total 时按每页 40 个算页数；否则还有下页就取当前页 +1
        val pageCount =
            if (state.total > 0) ((state.total + 39) / 40).coerceAtLeast(1)
            else if (state.hasMore) state.page + 1 else state.page.coerceAtLeast(1)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Disabled on page 1 and while a page load is in flight, so it cannot be clicked again
            // during loading.
            TextButton(
                onClick = onPrevPage,
                enabled = state.page > 1 && !state.loadingMore
            ) { Text("上一页") }
            // While loading, the page number is replaced, and the estimated page count and total
            // appear only when total is positive.
            Text(
                if (state.loadingMore) "加载中…"
                else "第 ${state.page} 页" + (if (state.total > 0) " / 约 $pageCount 页 · ${state.total} 个" else ""),
                color = muted,
                style = MaterialTheme.typography.labelLarge
            )
            // With a known total, next stays enabled below the estimated page count even if
            // hasMore is false.
            TextButton(
                onClick = onNextPage,
                enabled = (state.hasMore || state.page < pageCount) && !state.loadingMore
            ) { Text("下一页") }
        }
    }
}
