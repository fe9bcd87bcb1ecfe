/*
 * Wraps the view model's cacheCurrentTrack call as a no-argument callback object.
 */
package com.melsanix.mobile.ui

internal class CacheCurrentTrackAction(
    private val vm: AppViewModel) : Function0<Unit> {
    @Suppress("ViewModelForwarding")
    override fun invoke() {
        this.vm.cacheCurrentTrack()
        return
    }
}
