/*
 * Maps an index to the content type of the track at that position in items.
 */
package com.melsanix.mobile.ui.screens

import com.melsanix.mobile.domain.Track

@Suppress("UNCHECKED_CAST")
private class UpSpaceItemsContentTypeAlt(
    private val contentType: (Track) -> Any?,
    private val items: List<Track>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The content type may be null.
        return contentType(items[index])
    }
}
