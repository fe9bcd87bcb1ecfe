/*
 * Looks up the content type by position by applying the function to the item there; pos must be in
 * range.
 */
package com.melsanix.mobile.ui.screens

class ItemsContentTypeLookupTwo<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(pos: Int): Any? {
        return contentType(items[pos])
    }
}
