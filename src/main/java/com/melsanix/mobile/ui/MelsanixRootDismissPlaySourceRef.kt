/*
 * Wraps vm.dismissPlaySourceSheet as a no-argument callback object that holds only the view model.
 */
package com.melsanix.mobile.ui

internal class MelsanixRootDismissPlaySourceRef(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.dismissPlaySourceSheet()
}
