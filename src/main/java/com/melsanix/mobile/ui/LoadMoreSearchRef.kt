/*
 * Wraps the view model's loadMoreSearch call in a no-argument function object.
 */
package com.melsanix.mobile.ui

private class LoadMoreSearchRef(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.loadMoreSearch()
}
