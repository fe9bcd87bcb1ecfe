/*
 * Passes a folder name to vm.createBiliFolderAndCollect through a (String) -> Unit callback.
 */
package com.melsanix.mobile.ui

internal class MelsanixRootCreateBiliFolderRef(private val vm: AppViewModel) : (String) -> Unit {
    override fun invoke(name: String) = vm.createBiliFolderAndCollect(name)
}
