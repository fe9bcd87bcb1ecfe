/*
 * Binds one track to a play-now callback as a no-argument function.
 */
package com.melsanix.mobile.ui.components

import com.melsanix.mobile.domain.Track

internal class PlayNowAction(
    private val onPlayNow: (Track) -> Unit,
    private val track: Track,
) : Function0<Unit> {
    override fun invoke() = onPlayNow(track)
}
