package com.melsanix.mobile.ui

/**
 * Calls vm.cacheCurrentTrack and keeps no state of its own.
 */
private class CacheCurrentTrackRef(private val vm: AppViewModel) : Function0<Unit> {
    override fun invoke() {
        vm.cacheCurrentTrack()
    }
}
