/*
 * A shared content-type function that gives null for every item.
 */
package com.melsanix.mobile.ui.screens

private object UpSpaceItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
