/*
 * Supplies a lazy list's item keys by calling key with the index and that index's item.
 */
package com.melsanix.mobile.ui.screens

internal class QueueScreenItemsIndexedKeyLambda(
  private val key: (index: Int, item: Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  public override fun invoke(index: Int): Any = key(index, items[index])
}
