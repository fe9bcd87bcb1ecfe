/*
 * Wraps an AppViewModel as a no-argument function that calls cancelReplyComment.
 */
package com.melsanix.mobile.ui

private class CancelReplyCommentRef(
  private val viewModel: AppViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.cancelReplyComment()
  }
}
