/*
 * A no-argument function object that forwards each call to AppViewModel.clearQueue.
 */
package com.melsanix.mobile.ui

private class ClearQueueRef(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.clearQueue()
}
