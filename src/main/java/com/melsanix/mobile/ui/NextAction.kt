/*
 * Adapts next to a () -> Unit callback taking no arguments.
 */
package com.melsanix.mobile.ui

private class NextAction(
    private val vm: AppViewModel,
) : Function0<Unit> {
    override fun invoke() = vm.next()
}
