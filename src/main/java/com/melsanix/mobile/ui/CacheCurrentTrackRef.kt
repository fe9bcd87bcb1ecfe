/*
 * Wraps AppViewModel.cacheCurrentTrack as a no-argument function object that forwards calls.
 */
package com.melsanix.mobile.ui

private class CacheCurrentTrackRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cacheCurrentTrack()
    }
}
