package com.melsanix.mobile.ui

/**
 * Passes the position to vm.seek without changing it.
 */
private class SeekRef(private val vm: AppViewModel) : Function1<Long, Unit> {
    override fun invoke(position: Long) {
        vm.seek(position)
    }
}
