package com.melsanix.mobile.ui.screens

/**
 * Returns null for every item, so all items share one content type.
 */
internal object QueueScreenItemsNullContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
