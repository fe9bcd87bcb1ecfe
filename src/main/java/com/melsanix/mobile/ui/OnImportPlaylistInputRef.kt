/*
 * Wraps an AppViewModel as a function value that forwards each input string to
 * onImportPlaylistInput.
 */
package com.melsanix.mobile.ui

private class OnImportPlaylistInputRef(
  private val viewModel: AppViewModel,
) : (String) -> Unit {
  override fun invoke(input: String) {
    viewModel.onImportPlaylistInput(input)
  }
}
