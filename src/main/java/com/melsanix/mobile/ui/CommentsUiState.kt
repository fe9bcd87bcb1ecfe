/*
 * State of the comment sheet for one track: paging by page number or cursor, a reply draft and its
 * target, and the comments the user likes.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.data.BilibiliApi
import com.melsanix.mobile.domain.Track

/**
 * likedRpids holds comments whose shown count is the others' likes plus one; sendCommentLike and
 * takeOwnCommentLikes keep it.
 */
data class CommentsUiState(
    val visible: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val biliLoggedIn: Boolean = false,
    val track: Track? = null,
    val comments: List<BilibiliApi.Comment> = emptyList(),
    val currentPage: Int = 1,
    val hasMore: Boolean = false,
    val cursor: Long = 0L,
    val usedMainApi: Boolean = false,
    val total: Int = 0,
    val loadingMore: Boolean = false,
    val loadingRepliesRoot: Long? = null,
    val draft: String = "",
    val replyTo: BilibiliApi.Comment? = null,
    val posting: Boolean = false,
    /** 热门：按 /x/v2/reply/main 的热度排序；否则按时间。 */
    val sortHot: Boolean = false,
    val likedRpids: Set<Long> = emptySet(),
)
