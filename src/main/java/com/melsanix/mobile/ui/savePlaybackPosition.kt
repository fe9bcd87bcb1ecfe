/*
 * Saves the current track's position, does nothing when there is no current track, and ignores
 * storage failures.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.PlaybackState

internal suspend fun savePlaybackPosition(pb: PlaybackState, model: AppViewModel) {
    val t = pb.current ?: return
    runCatching { model.recentStore.savePosition(t.id, pb.positionMs) }
}
