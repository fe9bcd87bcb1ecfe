/*
 * Adapts the view model's sound-effect cycling into a plain no-argument callback.
 */
package com.melsanix.mobile.ui

internal class CycleSoundFxAction(private val vm: AppViewModel) : Function0<Unit> {
    override fun invoke() = vm.cycleSoundFx()
}
