/*
 * Maps a list index to the content type of the item at that index, using the given contentType
 * function.
 */
package com.melsanix.mobile.ui.screens

class ItemContentTypeLookup(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    public override fun invoke(index: Int): Any? = contentType(items[index])
}
