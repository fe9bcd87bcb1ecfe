/*
 * Adapts collectCreateAndAdd to (String) -> Unit; the string is forwarded unchanged.
 */
package com.melsanix.mobile.ui

private class CollectCreateAndAddAction(
    private val vm: AppViewModel,
) : Function1<String, Unit> {
    override fun invoke(p1: String) = vm.collectCreateAndAdd(p1)
}
