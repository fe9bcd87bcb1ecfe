/*
 * A no-argument function object that forwards each call to AppViewModel.shuffleQueue.
 */
package com.melsanix.mobile.ui

private class ShuffleQueueRef(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.shuffleQueue()
}
