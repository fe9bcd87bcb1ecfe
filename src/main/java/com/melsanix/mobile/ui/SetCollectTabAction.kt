/*
 * Adapts setCollectTab to (CollectTab) -> Unit; the tab is forwarded unchanged.
 */
package com.melsanix.mobile.ui

private class SetCollectTabAction(
    private val vm: AppViewModel,
) : Function1<CollectTab, Unit> {
    override fun invoke(p1: CollectTab) = vm.setCollectTab(p1)
}
