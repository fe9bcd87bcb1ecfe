package com.melsanix.mobile.ui.components

/**
 * Always returns null for any item. A null lazy-list key falls back to the item's position.
 */
object BiliCollectPageItemDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
