/*
 * A no-argument function object that forwards each call to AppViewModel.cyclePlayMode.
 */
package com.melsanix.mobile.ui

private class CyclePlayModeRef(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.cyclePlayMode()
}
