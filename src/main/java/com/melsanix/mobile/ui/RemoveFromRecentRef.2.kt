package com.melsanix.mobile.ui

/**
 * Passes the id to vm.removeFromRecent without checking it.
 */
private class RemoveFromRecentRef(private val vm: AppViewModel) : Function1<String, Unit> {
    override fun invoke(id: String) {
        vm.removeFromRecent(id)
    }
}
