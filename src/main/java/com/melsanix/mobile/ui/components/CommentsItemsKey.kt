package com.melsanix.mobile.ui.components

/**
 * Turns a per-item key function into an index-based one by reading items[i].
 */
internal class CommentsItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
