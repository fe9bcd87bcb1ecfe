/*
 * Wraps an AppViewModel as a no-argument function that calls loadMoreComments.
 */
package com.melsanix.mobile.ui

private class LoadMoreCommentsRef(
  private val viewModel: AppViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.loadMoreComments()
  }
}
