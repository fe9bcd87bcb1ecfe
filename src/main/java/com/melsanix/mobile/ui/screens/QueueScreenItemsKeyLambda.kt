/*
 * Supplies a lazy list's item keys by calling key on the item at each index.
 */
package com.melsanix.mobile.ui.screens

internal class QueueScreenItemsKeyLambda(
  private val key: (item: Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  public override fun invoke(index: Int): Any = key(items[index])
}
