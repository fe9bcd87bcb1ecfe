/*
 * Casts its stored receiver to AppViewModel on each call and loads the previous playlist page.
 */
package com.melsanix.mobile.ui

internal class LoadPlaylistPrevPage(
    private val receiver: Any?
) : Function0<Unit> {
    override operator fun invoke() {
        invoke_2()
    }

    fun invoke_2() {
        (this.receiver as AppViewModel).loadPlaylistPrevPage()
    }
}
