package com.melsanix.mobile.ui

/**
 * Calls vm.clearRecent and keeps no state of its own.
 */
private class ClearRecentRef(private val vm: AppViewModel) : Function0<Unit> {
    override fun invoke() {
        vm.clearRecent()
    }
}
