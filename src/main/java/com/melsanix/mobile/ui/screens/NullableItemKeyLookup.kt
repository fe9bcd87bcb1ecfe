/*
 * Turns a key function over items into an index-based lookup.
 */
package com.melsanix.mobile.ui.screens

private class NullableItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
