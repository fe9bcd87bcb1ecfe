/*
 * Adapts the view model's playRelatedRadio call into a no-argument function object.
 */
package com.melsanix.mobile.ui

private class PlayRelatedRadioRef(private val vm: AppViewModel) : Function0<Unit> {
    override fun invoke() {
        vm.playRelatedRadio()
    }
}
