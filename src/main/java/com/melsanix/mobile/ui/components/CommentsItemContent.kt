/*
 * Renders the comment at index i of a mixed list as a CommentThread followed by a thin divider,
 * and routes image taps into two shared state holders that the caller reads to show a preview.
 */
package com.melsanix.mobile.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.data.BilibiliApi
import com.melsanix.mobile.ui.CommentsUiState

/**
 * 单条顶层评论及其回复线程，下方接一条分隔线；点图片时记录预览的图片列表与起始下标。
 */
@Composable
internal fun LazyItemScope.CommentsItemContent(
    items: List<Any>,
    state: CommentsUiState,
    onReply: (BilibiliApi.Comment) -> Unit,
    onLoadAllReplies: (rpid: Long) -> Unit,
    previewUrls: MutableState<List<String>>,
    previewIndex: MutableIntState,
    i: Int,
    onToggleLike: (Long) -> Unit,
) {
    // The caller must pass an index whose item is a BilibiliApi.Comment; any other type throws
    // ClassCastException here.
    val c = items[i] as BilibiliApi.Comment
    // Only the thread whose rpid equals loadingRepliesRoot gets loadingReplies true.
    val loading = state.loadingRepliesRoot == c.rpid
    // remember keeps one lambda across recompositions, bound to the first previewUrls and
    // previewIndex holders it saw.
    val onPreviewImages = remember {
        state@ { urls: List<String>, start: Int ->
            previewUrls.value = urls
            previewIndex.intValue = start
        }
    }
    // liked is recomputed from likedRpids on each composition, and the toggle lambda closes over
    // this comment's rpid.
    CommentThread(
        c = c,
        loadingReplies = loading,
        onReply = onReply,
        onLoadAllReplies = onLoadAllReplies,
        onPreviewImages = onPreviewImages,
        liked = c.rpid in state.likedRpids,
        onToggleLike = { onToggleLike(c.rpid) },
    )
    HorizontalDivider(
        thickness = 0.5f.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
    )
}
