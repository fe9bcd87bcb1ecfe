/*
 * A no-argument function object that forwards each call to AppViewModel.clearQueueSearch.
 */
package com.melsanix.mobile.ui

private class ClearQueueSearchRef(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.clearQueueSearch()
}
