/*
 * A no-argument function that passes only its track's id to onRemoveRecent.
 */
package com.melsanix.mobile.ui.screens

import com.melsanix.mobile.domain.Track

internal class RemoveRecentAction(
    private val track: Track,
    private val onRemoveRecent: (String) -> Unit,
) : () -> Unit {
    override fun invoke() = onRemoveRecent(track.id)
}
