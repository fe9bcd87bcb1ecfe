/*
 * Turns a list index into the key of items[index], for index-based lists.
 */
package com.melsanix.mobile.ui.screens

class HomeScreenKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key(items[p1])
}
