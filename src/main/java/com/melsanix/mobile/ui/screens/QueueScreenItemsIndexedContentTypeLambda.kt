package com.melsanix.mobile.ui.screens

internal class QueueScreenItemsIndexedContentTypeLambda(
  private val items: List<Any?>,
) : (Int) -> Any? {
  // The item is read, but every item has the same (null) content type.
  public override fun invoke(index: Int): Any? {
    // An out-of-range index still throws here.
    items[index]
    return null
  }
}
