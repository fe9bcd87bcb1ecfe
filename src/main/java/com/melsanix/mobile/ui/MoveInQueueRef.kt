package com.melsanix.mobile.ui

/**
 * Passes both indices to moveQueueItem as-is; no range check happens here.
 */
private class MoveInQueueRef(
    private val viewModel: AppViewModel,
) : (Int, Int) -> Unit {
    override fun invoke(from: Int, to: Int) = viewModel.moveQueueItem(from, to)
}
