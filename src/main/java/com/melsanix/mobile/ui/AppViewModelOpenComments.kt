/*
 * Loads the first page of comments for a track into _comments. It first works out a numeric aid,
 * and if none can be found it records an error instead of fetching.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.data.BilibiliApi
import com.melsanix.mobile.data.listComments
import com.melsanix.mobile.domain.Track
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.openCommentsLoad(t: Track) {
    val loggedIn = runCatching { biliApi.isLoggedInCookie() }.getOrDefault(false)
    // Keeps only the digits; if nothing is left, the video page is resolved to find the aid.
    var aid = t.aid.filter { it.isDigit() }
    if (aid.isBlank()) {
        aid = resolveVideoPage(t)?.aid?.filter { it.isDigit() }.orEmpty()
    }
    if (aid.isBlank()) {
        _comments.update {
            it.copy(
            loading = false,
            error = "无法获取稿件 id，请先成功播放一次再开评论",
            biliLoggedIn = loggedIn,
            )
        }
        return
    }
    // A thrown failure becomes an empty page carrying the exception message, so the state update
    // below still runs.
    val r = runCatching { biliApi.listComments(aid, 40, 1, _comments.value.sortHot, 0L) }
        .getOrElse {
            BilibiliApi.CommentPage(
                emptyList(),
                hasMore = false,
                error = it.message,
            )
        }
    _comments.update {
        // An API error is shown only when no comments came back; an empty result with no error
        // shows the no-comments text instead.
        it.copy(
            track = t.copy(aid = aid),
            comments = r.comments,
            loading = false,
            currentPage = r.nextPn,
            hasMore = r.hasMore,
            cursor = r.nextCursor,
            usedMainApi = r.usedMainApi,
            total = r.total,
            error = if (r.error != null && r.comments.isEmpty()) r.error
            else if (r.comments.isEmpty()) "这条还没有评论" else null,
            biliLoggedIn = loggedIn,
        )
    }
    takeOwnCommentLikes()
}
