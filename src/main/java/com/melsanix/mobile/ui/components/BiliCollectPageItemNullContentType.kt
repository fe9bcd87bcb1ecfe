package com.melsanix.mobile.ui.components

/**
 * Always returns null for any item, so every folder row shares one content type.
 */
object BiliCollectPageItemNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
