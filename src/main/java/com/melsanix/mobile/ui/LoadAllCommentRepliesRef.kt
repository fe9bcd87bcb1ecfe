/*
 * Wraps an AppViewModel as a function value that passes each comment to loadAllCommentReplies.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.data.BilibiliApi

private class LoadAllCommentRepliesRef(
  private val viewModel: AppViewModel,
) : (BilibiliApi.Comment) -> Unit {
  override fun invoke(comment: BilibiliApi.Comment) {
    viewModel.loadAllCommentReplies(comment)
  }
}
