/*
 * Maps a list index to the key that key gives for items[index].
 */
package com.melsanix.mobile.ui.components

import com.melsanix.mobile.ui.BiliFavOption

class BiliCollectPageItemKey(
    private val key: (BiliFavOption) -> Any,
    private val items: List<BiliFavOption>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key(items[index])
}
