/*
 * Wraps AppViewModel.togglePlay as a no-argument function object that forwards each call.
 */
package com.melsanix.mobile.ui

private class TogglePlayRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.togglePlay()
    }
}
