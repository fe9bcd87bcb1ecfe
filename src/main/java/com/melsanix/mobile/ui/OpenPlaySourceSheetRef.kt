package com.melsanix.mobile.ui

/**
 * Callable object forwarding to openPlaySourceSheet, usable as a () -> Unit.
 */
private class OpenPlaySourceSheetRef(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.openPlaySourceSheet()
}
