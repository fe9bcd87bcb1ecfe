/*
 * Maps a list position to the key the given function returns for that item.
 */
package com.melsanix.mobile.ui.screens

class ItemsKeyLookup<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(pos: Int): Any? {
        return key(items[pos])
    }
}
