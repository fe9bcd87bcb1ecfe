/*
 * Exposes the view model's current playback speed as a no-argument Float supplier.
 */
package com.melsanix.mobile.ui

internal class CurrentPlaybackSpeedGetter(private val vm: AppViewModel) : Function0<Float> {
    override fun invoke(): Float = vm.currentPlaybackSpeed()
}
