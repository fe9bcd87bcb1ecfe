/*
 * Wraps the view model's onSearchQueryChange call in a single-argument function object.
 */
package com.melsanix.mobile.ui

private class SearchQueryChangeRef(private val vm: AppViewModel) : (String) -> Unit {
    override fun invoke(q: String) = vm.onSearchQueryChange(q)
}
