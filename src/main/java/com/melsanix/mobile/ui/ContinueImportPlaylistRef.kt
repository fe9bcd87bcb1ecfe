/*
 * Wraps an AppViewModel as a no-argument function that calls continueImportPlaylist.
 */
package com.melsanix.mobile.ui

private class ContinueImportPlaylistRef(
  private val viewModel: AppViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.continueImportPlaylist()
  }
}
