/*
 * Wraps AppViewModel.setPlaybackSpeed as a function object that passes the speed value through.
 */
package com.melsanix.mobile.ui

private class SetPlaybackSpeedRef(private val viewModel: AppViewModel) : (Float) -> Unit {
    override fun invoke(speed: Float) {
        viewModel.setPlaybackSpeed(speed)
    }
}
