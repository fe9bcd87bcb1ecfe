/*
 * Binds one track to a callback, so invoking it with no arguments passes that track on.
 */
package com.melsanix.mobile.ui.screens

import com.melsanix.mobile.domain.Track

internal class PlaySearchResultAction(
    private val onPlaySearchResult: Function1<Track, Unit>,
    private val track: Track,
) : Function0<Unit> {
    public final override fun invoke() {
        this.onPlaySearchResult.invoke(this.track)
    }
}
