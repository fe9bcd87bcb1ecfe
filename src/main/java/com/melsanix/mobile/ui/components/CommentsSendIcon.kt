/*
 * Picks the send icon's tint from the posting flag and the draft text.
 */
package com.melsanix.mobile.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.melsanix.mobile.ui.CommentsUiState

/**
 * 发送按钮图标：可发送时高亮，发送中或草稿为空时变灰。
 */
@Composable
internal fun CommentsSendIcon(
    state: CommentsUiState,
) {
    // isBlank counts a whitespace-only draft as empty, unlike the placeholder's isEmpty check, so
    // a draft of spaces hides the hint yet keeps this icon grey.
    val tint = if (state.posting || state.draft.isBlank()) {
        MaterialTheme.colorScheme.onSurfaceVariant
    } else {
        MaterialTheme.colorScheme.onBackground
    }
    Icon(Icons.Default.Send, contentDescription = "发送", tint = tint)
}
