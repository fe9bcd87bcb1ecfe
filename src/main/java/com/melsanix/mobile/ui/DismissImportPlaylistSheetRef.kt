/*
 * Wraps an AppViewModel as a no-argument function that calls dismissImportPlaylistSheet.
 */
package com.melsanix.mobile.ui

private class DismissImportPlaylistSheetRef(
  private val viewModel: AppViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.dismissImportPlaylistSheet()
  }
}
