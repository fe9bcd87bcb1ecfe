/*
 * Wraps AppViewModel.seek as a function object that passes a millisecond position through.
 */
package com.melsanix.mobile.ui

private class SeekRef(private val viewModel: AppViewModel) : (Long) -> Unit {
    override fun invoke(positionMs: Long) {
        viewModel.seek(positionMs)
    }
}
