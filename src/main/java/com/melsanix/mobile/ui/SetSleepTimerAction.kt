package com.melsanix.mobile.ui

/**
 * Forwards the chosen Int as-is; this class does no range check.
 */
private class SetSleepTimerAction(
    private val vm: AppViewModel,
) : Function1<Int, Unit> {
    override fun invoke(p1: Int) = vm.startSleepTimer(p1)
}
