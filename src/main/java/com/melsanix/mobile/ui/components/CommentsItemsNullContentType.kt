package com.melsanix.mobile.ui.components

/**
 * 列表项的默认 contentType：任何条目都映射为 null。
 */
internal class CommentsItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Returning null puts every item under one shared content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
