package com.melsanix.mobile.ui

import androidx.lifecycle.viewModelScope
import com.melsanix.mobile.data.likeComment
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Sends the like (or its undo) that [AppViewModel.toggleCommentLike] just showed; a refusal takes it back and says why. */
internal fun AppViewModel.sendCommentLike(rpid: Long) {
    val s = _comments.value
    val like = rpid in s.likedRpids
    val aid = s.track?.aid.orEmpty()
    viewModelScope.launch {
        val err = runCatching { biliApi.likeComment(aid, rpid, like) }.getOrElse { it.message ?: "操作失败" } ?: return@launch
        _comments.update { it.copy(likedRpids = if (like) it.likedRpids - rpid else it.likedRpids + rpid) }
        _toast.value = err
    }
}

/**
 * The sheet shows a comment's count as the others' likes plus one when [CommentsUiState.likedRpids] holds it;
 * Bilibili counts the user's own like in "like" and marks it with action 1, so such a comment moves into the set.
 */
internal fun AppViewModel.takeOwnCommentLikes() {
    _comments.update { s ->
        val own = s.comments.filter { it.action == 1 }
        if (own.isEmpty()) s else s.copy(
            likedRpids = s.likedRpids + own.map { it.rpid },
            comments = s.comments.map { if (it.action == 1) it.copy(like = (it.like - 1).coerceAtLeast(0), action = 0) else it },
        )
    }
}
