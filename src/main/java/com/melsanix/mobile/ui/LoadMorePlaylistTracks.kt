/*
 * Wraps an untyped receiver as a no-argument function that casts it to AppViewModel and loads the
 * next playlist page.
 */
package com.melsanix.mobile.ui

internal class LoadMorePlaylistTracks(
    private val receiver: Any?
) : Function0<Unit> {
    override operator fun invoke() {
        invoke_2()
    }

    fun invoke_2() {
        (this.receiver as AppViewModel).loadPlaylistNextPage()
    }
}
