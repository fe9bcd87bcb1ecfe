/*
 * Turns a content-type function on options into one on list indexes by looking up items[index].
 */
package com.melsanix.mobile.ui.components

import com.melsanix.mobile.ui.BiliFavOption

class BiliCollectPageItemContentType(
    private val contentType: (BiliFavOption) -> Any?,
    private val items: List<BiliFavOption>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
