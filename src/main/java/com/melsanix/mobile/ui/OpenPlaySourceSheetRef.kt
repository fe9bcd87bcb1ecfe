/*
 * A no-argument function object that forwards each call to AppViewModel.openPlaySourceSheet.
 */
package com.melsanix.mobile.ui

internal class OpenPlaySourceSheetRef(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.openPlaySourceSheet()
}
