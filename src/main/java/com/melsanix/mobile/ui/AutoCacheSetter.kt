/*
 * Forwards each Boolean it receives to the view model's setAutoCache, as a function object.
 */
package com.melsanix.mobile.ui

private class AutoCacheSetter(private val model: AppViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = model.setAutoCache(value)
}
