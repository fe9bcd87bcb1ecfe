package com.melsanix.mobile.ui.components

/**
 * Adapts a per-item contentType function to an index-based one by looking up items[i].
 */
internal class CommentsItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
