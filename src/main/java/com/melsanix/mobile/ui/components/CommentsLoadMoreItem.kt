/*
 * Shows the load-more button at the list's end, labelled with the loaded count and, when known,
 * the reported total.
 */
package com.melsanix.mobile.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.melsanix.mobile.ui.CommentsUiState

/**
 * 评论列表底部的「加载更多」按钮，加载中时禁用并显示「加载中…」。
 */
@Composable
internal fun LazyItemScope.CommentsLoadMoreItem(
    state: CommentsUiState,
    onLoadMore: () -> Unit,
) {
    // Disabling the button while loadingMore stops repeated taps from calling onLoadMore before
    // the current load ends.
    TextButton(
        onClick = onLoadMore,
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.loadingMore,
    ) {
        Text(
            if (state.loadingMore) {
                "加载中…"
            } else {
                // The hint is added only for a positive total; e.g. 40 loaded with total 300 reads
                // 已 40 · B站约 300 条, and with total 0 just 已 40.
                val totalHint = if (state.total > 0) " · B站约 ${state.total} 条" else ""
                "加载更多（已 ${state.comments.size}$totalHint）"
            },
        )
    }
}
