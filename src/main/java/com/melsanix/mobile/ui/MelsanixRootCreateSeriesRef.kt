/*
 * Passes a new series name to vm.collectCreateSeriesAndAdd through a (String) -> Unit callback.
 */
package com.melsanix.mobile.ui

internal class MelsanixRootCreateSeriesRef(private val vm: AppViewModel) : (String) -> Unit {
    override fun invoke(name: String) = vm.collectCreateSeriesAndAdd(name)
}
