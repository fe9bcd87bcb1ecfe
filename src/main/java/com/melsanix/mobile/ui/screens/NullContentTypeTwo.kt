package com.melsanix.mobile.ui.screens

/**
 * Ignores its argument and always returns null, so no item gets a content type.
 */
object NullContentTypeTwo : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
