/*
 * Wraps AppViewModel.previous as a no-argument function object that forwards each call.
 */
package com.melsanix.mobile.ui

private class PreviousRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.previous()
    }
}
