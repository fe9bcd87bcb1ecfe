/*
 * Adapts the top-level selectRootTab to (RootTab) -> Unit, binding the view model and navigation
 * controller held here.
 */
package com.melsanix.mobile.ui

import androidx.navigation.NavHostController
import com.melsanix.mobile.ui.navigation.RootTab

private class SelectRootTabAction(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) : Function1<RootTab, Unit> {
    override fun invoke(p1: RootTab) = selectRootTab(vm, nav, p1)
}
