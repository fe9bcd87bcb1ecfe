/*
 * Wraps vm.togglePlay as a no-argument callback, the same action the mini player's toggle calls.
 */
package com.melsanix.mobile.ui

internal class MelsanixRootTogglePlayRef(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.togglePlay()
}
