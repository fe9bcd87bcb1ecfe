/*
 * Wraps vm.startRecommendIfReady as a no-argument function object usable as a callback.
 */
package com.melsanix.mobile.ui

private class StartRecommendIfReadyRef(private val vm: AppViewModel) : Function0<Unit> {
    override fun invoke() {
        vm.startRecommendIfReady()
    }
}
