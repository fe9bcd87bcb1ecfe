/*
 * A no-argument function object that forwards each call to AppViewModel.submitQueueSearch.
 */
package com.melsanix.mobile.ui

private class SubmitQueueSearchRef(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.submitQueueSearch()
}
