/*
 * Wraps the view model's submitSearch call in a no-argument function object.
 */
package com.melsanix.mobile.ui

private class SubmitSearchRef(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.submitSearch()
}
