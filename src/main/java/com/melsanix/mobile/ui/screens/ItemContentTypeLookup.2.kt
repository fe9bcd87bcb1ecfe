package com.melsanix.mobile.ui.screens

/**
 * Maps a grid index to the content type of items[index]; out-of-range indexes throw.
 */
private class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
