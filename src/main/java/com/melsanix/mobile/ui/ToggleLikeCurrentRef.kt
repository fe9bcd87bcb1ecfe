/*
 * Wraps AppViewModel.toggleLikeCurrent as a no-argument function object that forwards each call.
 */
package com.melsanix.mobile.ui

private class ToggleLikeCurrentRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleLikeCurrent()
    }
}
