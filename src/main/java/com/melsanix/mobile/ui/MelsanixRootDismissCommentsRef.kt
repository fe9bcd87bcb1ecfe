/*
 * Wraps vm.dismissComments as a no-argument callback object that holds only the view model.
 */
package com.melsanix.mobile.ui

internal class MelsanixRootDismissCommentsRef(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.dismissComments()
}
