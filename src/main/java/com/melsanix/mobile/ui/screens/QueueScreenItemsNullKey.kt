package com.melsanix.mobile.ui.screens

/**
 * Returns null for every item, so no item gets a key of its own.
 */
internal object QueueScreenItemsNullKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
