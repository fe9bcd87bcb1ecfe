/*
 * Wraps vm.collectToSelectedBiliFolder as a no-argument callback object that holds only the view
 * model.
 */
package com.melsanix.mobile.ui

internal class MelsanixRootCollectToBiliFolderRef(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.collectToSelectedBiliFolder()
}
