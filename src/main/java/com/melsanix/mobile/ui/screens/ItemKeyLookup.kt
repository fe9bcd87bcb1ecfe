/*
 * Turns a list index into the key of the item at that index, using the key function.
 */
package com.melsanix.mobile.ui.screens

class ItemKeyLookup(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    public override fun invoke(index: Int): Any = key(items[index])
}
