/*
 * A function object that passes each track id to AppViewModel.removeFromQueue.
 */
package com.melsanix.mobile.ui

private class RemoveFromQueueRef(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(trackId: String) = viewModel.removeFromQueue(trackId)
}
