/*
 * Adapts the view model's play-mode cycling into a plain no-argument callback.
 */
package com.melsanix.mobile.ui

internal class CyclePlayModeAction(
    @Suppress("ViewModelForwarding")
    private val vm: AppViewModel) : Function0<Unit> {
    override fun invoke() = vm.cyclePlayMode()
}
