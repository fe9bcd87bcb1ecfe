/*
 * A function object that passes each query string to AppViewModel.onQueueSearchQueryChange.
 */
package com.melsanix.mobile.ui

private class QueueSearchQueryChangeRef(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.onQueueSearchQueryChange(query)
}
