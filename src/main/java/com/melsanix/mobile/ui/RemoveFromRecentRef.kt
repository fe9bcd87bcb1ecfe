/*
 * Wraps an AppViewModel as a function value that passes each key to removeFromRecent.
 */
package com.melsanix.mobile.ui

private class RemoveFromRecentRef(
  private val viewModel: AppViewModel,
) : (String) -> Unit {
  override fun invoke(key: String) {
    viewModel.removeFromRecent(key)
  }
}
