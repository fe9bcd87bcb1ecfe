/*
 * Wraps vm.collectSeriesToSelectedBiliFolder as a no-argument callback that holds only the view
 * model.
 */
package com.melsanix.mobile.ui

internal class MelsanixRootCollectSeriesToBiliFolderRef(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.collectSeriesToSelectedBiliFolder()
}
