/*
 * Wraps AppViewModel.next as a no-argument function object that forwards each call.
 */
package com.melsanix.mobile.ui

private class NextRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.next()
    }
}
