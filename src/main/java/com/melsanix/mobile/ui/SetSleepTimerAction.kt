/*
 * Adapts startSleepTimer to (Int) -> Unit; the minutes are forwarded unchanged.
 */
package com.melsanix.mobile.ui

private class SetSleepTimerAction(
    private val vm: AppViewModel,
) : Function1<Int, Unit> {
    override fun invoke(minutes: Int) = vm.startSleepTimer(minutes)
}
