/*
 * Wraps an AppViewModel as a no-argument function that calls startImportPlaylist.
 */
package com.melsanix.mobile.ui

private class StartImportPlaylistRef(
  private val viewModel: AppViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.startImportPlaylist()
  }
}
