/*
 * Forwards a chosen playback speed to the view model as a one-argument callback.
 */
package com.melsanix.mobile.ui

internal class SetPlaybackSpeedAction(private val vm: AppViewModel) : Function1<Float, Unit> {
    override fun invoke(s: Float) = vm.setPlaybackSpeed(s)
}
