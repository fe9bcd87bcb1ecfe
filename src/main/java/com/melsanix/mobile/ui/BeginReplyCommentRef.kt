/*
 * Wraps an AppViewModel as a function value that forwards each comment to beginReplyComment.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.data.BilibiliApi

private class BeginReplyCommentRef(
  private val viewModel: AppViewModel,
) : (BilibiliApi.Comment) -> Unit {
  override fun invoke(comment: BilibiliApi.Comment) {
    viewModel.beginReplyComment(comment)
  }
}
