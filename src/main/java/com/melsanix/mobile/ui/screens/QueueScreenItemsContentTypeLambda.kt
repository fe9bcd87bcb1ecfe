/*
 * Gives a lazy list each index's content type by applying contentType to that item.
 */
package com.melsanix.mobile.ui.screens

internal class QueueScreenItemsContentTypeLambda(
  private val contentType: (item: Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
