/*
 * Draws a hint under the comment input while the draft is empty, then the field's own content.
 */
package com.melsanix.mobile.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melsanix.mobile.ui.CommentsUiState

/**
 * 评论输入框的装饰：草稿为空时显示提示文字（未登录 / 回复某人 / 普通发评），再绘制输入内容。
 */
@Composable
internal fun CommentsDraftPlaceholder(
    state: CommentsUiState,
    inner: @Composable () -> Unit,
) {
    if (state.draft.isEmpty()) {
        val ph = when {
            // Login is checked before replyTo, so a logged-out user sees the login hint even while
            // a reply target is set.
            !state.biliLoggedIn -> "登录后可发评 · 仍可先浏览"
            state.replyTo != null -> "回复 @${state.replyTo.uname}…"
            else -> "说点什么…（同步到 B 站）"
        }
        Text(
            ph,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // inner is composed in every case, after the hint.
    inner()
}
