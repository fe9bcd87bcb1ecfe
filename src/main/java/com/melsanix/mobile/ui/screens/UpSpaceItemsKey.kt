/*
 * Turns a per-track key function into one that takes an index into items.
 */
package com.melsanix.mobile.ui.screens

import com.melsanix.mobile.domain.Track

@Suppress("UNCHECKED_CAST")
private class UpSpaceItemsKey(
    private val key: (Track) -> Any,
    private val items: List<Track>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Keys are non-null, unlike content types.
        return key(items[index])
    }
}
