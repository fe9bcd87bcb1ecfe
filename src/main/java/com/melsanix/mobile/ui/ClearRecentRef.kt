/*
 * Wraps an AppViewModel as a no-argument function that calls clearRecent.
 */
package com.melsanix.mobile.ui

private class ClearRecentRef(
  private val viewModel: AppViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.clearRecent()
  }
}
