/*
 * Renders a comment panel in a modal bottom sheet. At the top is a header with the total, a
 * collapse button and a sort toggle. The body shows loading text, an error with retry, or the lazy
 * comment list, and below it sit a reply-target line and a draft field with a send button. All
 * data and flags come from CommentsUiState, and every action goes back through a callback. The
 * sheet's only own state is the image preview, a URL list and an index, shared with the list rows
 * through MutableState. commentsSheetList fills the list, and CommentThread draws one top-level
 * comment with its inline replies.
 */
package com.melsanix.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.melsanix.mobile.data.BilibiliApi
import com.melsanix.mobile.ui.CommentsUiState

/** 评论面板：列表（楼中楼、加载更多）、排序、回复与发评。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommentsSheet(
    state: CommentsUiState,
    onDismiss: () -> Unit,
    onChangeSort: (Boolean) -> Unit,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    onOpenReplies: (BilibiliApi.Comment) -> Unit,
    onCloseReplies: () -> Unit,
    onToggleLike: (Long) -> Unit,
    onReply: (BilibiliApi.Comment) -> Unit,
    onCancelReply: () -> Unit,
    onDraftChange: (String) -> Unit,
    onPost: () -> Unit,
) {
    // An empty list means the preview is closed. Setting URLs and previewIndex from a row opens
    // the dialog at the bottom.
    val previewUrls = remember { mutableStateOf<List<String>>(emptyList()) }
    val previewIndex = remember { mutableIntStateOf(0) }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.85f)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // The count is appended only when total is positive.
                Text("评论" + if (state.total > 0) " · ${state.total}" else "", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.weight(1f))
                // Shown only when some comment carries more than 3 inline replies. For example, 4
                // loaded replies show it and 3 do not.
                if (state.comments.any { it.replies.size > 3 }) TextButton(onClick = onCloseReplies) { Text("收起回复") }
                // A tap sends the negated flag, and the label names the current sort.
                TextButton(onClick = { onChangeSort(!state.sortHot) }) { Text(if (state.sortHot) "按热度" else "按时间") }
            }
            // Copied to a local so the null check below smart-casts.
            val error = state.error
            // Loading wins over everything, so existing comments are hidden while it is set. An
            // error is shown on its own only when there are no comments; otherwise the list stays
            // up. In the list branch, a load-all-replies id is mapped back to its top-level
            // comment by rpid, and an id that matches none is ignored.
            when {
                state.loading -> Text("加载评论…", Modifier.padding(16.dp).weight(1f), color = muted)
                error != null && state.comments.isEmpty() -> Column(Modifier.padding(16.dp).weight(1f)) {
                    Text(error, color = muted)
                    TextButton(onClick = onRetry) { Text("重试") }
                }
                else -> LazyColumn(
                    Modifier.weight(1f),
                    content = CommentsSheetListContent(
                        state,
                        onReply,
                        { rpid -> state.comments.firstOrNull { it.rpid == rpid }?.let(onOpenReplies) },
                        previewUrls,
                        previewIndex,
                        onLoadMore,
                        onToggleLike,
                    ),
                )
            }
            // Copied to a local so to.uname can be read after the null check.
            val to = state.replyTo
            if (to != null) {
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("回复 @${to.uname}", Modifier.weight(1f), color = muted, style = MaterialTheme.typography.labelMedium)
                    TextButton(onClick = onCancelReply) { Text("取消回复") }
                }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A bare text field with no Material decoration. CommentsDraftPlaceholder wraps
                // the inner field and receives the state.
                BasicTextField(
                    state.draft,
                    onDraftChange,
                    Modifier.weight(1f),
                    textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    decorationBox = { inner -> CommentsDraftPlaceholder(state, inner) },
                )
                // Disabled while a post is in flight or when the draft is blank. A draft of only
                // spaces counts as blank.
                IconButton(onClick = onPost, enabled = !state.posting && state.draft.isNotBlank()) { CommentsSendIcon(state) }
            }
        }
    }
    // The preview dialog is composed outside the sheet, so it opens above it.
    val urls = previewUrls.value
    if (urls.isNotEmpty()) {
        // Dismissing the dialog or tapping the image clears the list, and that closes the preview.
        Dialog(onDismissRequest = { previewUrls.value = emptyList() }) {
            // getOrNull turns an index beyond the list into a null model instead of an exception.
            AsyncImage(urls.getOrNull(previewIndex.intValue), null, Modifier.fillMaxWidth().clickable { previewUrls.value = emptyList() })
        }
    }
}

/**
 * Adds one row per top-level comment, with the key read from each comment's rpid, followed by at
 * most one footer. The footer is a load-more item while hasMore is true, otherwise a count footer
 * when comments exist. An empty, finished list gets no footer.
 */
internal fun LazyListScope.commentsSheetList(
    state: CommentsUiState,
    onReply: (BilibiliApi.Comment) -> Unit,
    onLoadAllReplies: (Long) -> Unit,
    previewUrls: MutableState<List<String>>,
    previewIndex: MutableIntState,
    onLoadMore: () -> Unit,
    onToggleLike: (Long) -> Unit,
) {
    // Widened to List<Any> to fit the Any-typed key and content-type helpers, which is why the key
    // lambda casts each item back to Comment.
    val items: List<Any> = state.comments
    items(
        items.size,
        key = CommentsItemsKey({ (it as BilibiliApi.Comment).rpid }, items),
        contentType = CommentsItemsContentType(CommentsItemsNullContentType(), items),
    ) { i -> CommentsItemContent(items, state, onReply, onLoadAllReplies, previewUrls, previewIndex, i, onToggleLike) }
    if (state.hasMore) {
        item { CommentsLoadMoreItem(state, onLoadMore) }
    } else if (state.comments.isNotEmpty()) {
        item { CommentsCountFooter(state) }
    }
}

/** 一条顶层评论：作者、点赞、正文、图片、楼中楼预览与「查看全部回复」。点正文即回复。 */
@Composable
internal fun CommentThread(
    c: BilibiliApi.Comment,
    loadingReplies: Boolean,
    onReply: (BilibiliApi.Comment) -> Unit,
    onLoadAllReplies: (Long) -> Unit,
    onPreviewImages: (List<String>, Int) -> Unit,
    liked: Boolean = false,
    onToggleLike: () -> Unit = {},
) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(c.uname, Modifier.weight(1f), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            // The shown count adds 1 when liked. For example, like 10 and liked gives 11 with a
            // filled heart, while unliked shows 10 with an outline heart.
            Text(
                (if (liked) "♥ " else "♡ ") + (c.like + if (liked) 1 else 0),
                Modifier.clickable(onClick = onToggleLike).padding(4.dp),
                color = if (liked) MaterialTheme.colorScheme.primary else muted,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // Tapping the message text makes this comment the reply target.
        Text(c.message, Modifier.fillMaxWidth().clickable { onReply(c) }.padding(vertical = 4.dp), style = MaterialTheme.typography.bodyMedium)
        if (c.images.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each thumbnail passes the full image list and its own index, so the preview
                // opens on the tapped image.
                c.images.forEachIndexed { i, url ->
                    AsyncImage(url, "图片", Modifier.size(72.dp).clip(RoundedCornerShape(6.dp)).clickable { onPreviewImages(c.images, i) })
                }
            }
        }
        if (c.replies.isNotEmpty()) {
            Column(
                Modifier.fillMaxWidth().padding(top = 6.dp).clip(RoundedCornerShape(6.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)).padding(8.dp),
            ) {
                // Every inline reply is tappable as its own reply target.
                c.replies.forEach { r ->
                    Text("${r.uname}：${r.message}", Modifier.fillMaxWidth().clickable { onReply(r) }.padding(vertical = 2.dp), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // Shown when the server count exceeds the replies already loaded. For example, replyCount
        // 12 with 3 loaded shows it. It is disabled while those replies load.
        if (c.replyCount > c.replies.size) {
            TextButton(onClick = { onLoadAllReplies(c.rpid) }, enabled = !loadingReplies) {
                Text(if (loadingReplies) "加载回复…" else "查看全部 ${c.replyCount} 条回复")
            }
        }
    }
}
