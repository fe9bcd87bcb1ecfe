package com.melsanix.mobile.ui.screens

/**
 * Maps a grid index to the key of items[index]; out-of-range indexes throw.
 */
private class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
