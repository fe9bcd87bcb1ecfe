package com.melsanix.mobile.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsanix.mobile.data.BilibiliApi
import com.melsanix.mobile.ui.CommentsUiState

/**
 * 评论列表的 LazyListScope 内容。
 */
internal fun CommentsSheetListContent(
    state: CommentsUiState,
    onReply: (BilibiliApi.Comment) -> Unit,
    onLoadAllReplies: (Long) -> Unit,
    previewUrls: MutableState<List<String>>,
    previewIndex: MutableIntState,
    onLoadMore: () -> Unit,
    onToggleLike: (Long) -> Unit,
): LazyListScope.() -> Unit = {
    commentsSheetList(
                    state = state,
                    onReply = onReply,
                    onLoadAllReplies = onLoadAllReplies,
                    previewUrls = previewUrls,
                    previewIndex = previewIndex,
                    onLoadMore = onLoadMore,
                    onToggleLike = onToggleLike,
                )
}
