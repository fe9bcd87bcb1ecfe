/*
 * Renders the closing line of the comment list once everything is loaded, choosing its wording
 * from the reported total and the size of the loaded comments list.
 */
package com.melsanix.mobile.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.ui.CommentsUiState

/**
 * 评论全部加载完毕后的底部计数：
 * - 已知总数时显示「已全部加载 x/y」
 * - 否则显示「已加载完毕 · 共 x 条」
 */
@Composable
internal fun LazyItemScope.CommentsCountFooter(
    state: CommentsUiState,
) {
    // A total of zero or less counts as unknown, so only the loaded size is shown; e.g. total 120
    // with 118 loaded gives 118/120, while total 0 with 37 loaded shows 37 alone.
    Text(
        text = if (state.total > 0) {
            "已全部加载 ${state.comments.size}/${state.total}"
        } else {
            "已加载完毕 · 共 ${state.comments.size} 条"
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
        textAlign = TextAlign.Center,
    )
}
