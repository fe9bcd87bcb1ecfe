/*
 * Forwards a chosen PlaySourceItem to vm.selectPlaySource as a (PlaySourceItem) -> Unit callback
 * object that holds only the view model.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.ui.components.PlaySourceItem

internal class MelsanixRootSelectPlaySourceRef(private val vm: AppViewModel) : (PlaySourceItem) -> Unit {
    override fun invoke(item: PlaySourceItem) = vm.selectPlaySource(item)
}
