/*
 * Passes a folder id to vm.setCollectBiliFolder through a (String) -> Unit callback.
 */
package com.melsanix.mobile.ui

internal class MelsanixRootSetBiliFolderRef(private val vm: AppViewModel) : (String) -> Unit {
    override fun invoke(id: String) = vm.setCollectBiliFolder(id)
}
