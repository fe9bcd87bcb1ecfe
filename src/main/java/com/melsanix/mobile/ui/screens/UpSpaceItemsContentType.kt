/*
 * Turns a per-track content-type function into one keyed by list index.
 */
package com.melsanix.mobile.ui.screens

import com.melsanix.mobile.domain.Track

@Suppress("UNCHECKED_CAST")
private class UpSpaceItemsContentType(
    private val contentType: (Track) -> Any?,
    private val items: List<Track>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must lie within items.
        return contentType(items[index])
    }
}
