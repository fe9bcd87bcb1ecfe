/*
 * Callback with no arguments that passes folder.id to onSelect; ItemContent uses it as the row's
 * click.
 */
package com.melsanix.mobile.ui.components

import com.melsanix.mobile.ui.BiliFavOption

internal class BiliCollectPageRowSelect(
    val onSelect: (String) -> Unit,
    val folder: BiliFavOption
) : Function0<Unit> {
    override fun invoke() {
        onSelect(folder.id)
    }
}
