/*
 * Wraps the view model's applySearchSuggestion call in a single-argument function object.
 */
package com.melsanix.mobile.ui

private class ApplySearchSuggestionRef(private val vm: AppViewModel) : (String) -> Unit {
    override fun invoke(s: String) = vm.applySearchSuggestion(s)
}
