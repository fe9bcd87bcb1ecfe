/*
 * Wraps vm.collectSeriesToLocal as a (String) -> Unit callback that takes a series id.
 */
package com.melsanix.mobile.ui

internal class MelsanixRootCollectSeriesRef(private val vm: AppViewModel) : (String) -> Unit {
    override fun invoke(id: String) = vm.collectSeriesToLocal(id)
}
