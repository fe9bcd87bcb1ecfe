/*
 * Adds every part that expandIfSeries returns for a track to one local playlist, then hides the
 * collect dialog, shows a toast and refreshes home.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.RecommendationEventType
import com.melsanix.mobile.domain.Track
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.collectSeriesToLocal(trackArg: Track?, playlistId: String) {
    val t = trackArg ?: _collect.value.track ?: playback.value.current ?: return
    val all = expandIfSeries(t)
    var added = 0
    all.forEach { part -> if (localPl.addTrack(playlistId, part)) added += 1 }
    // The event is recorded only when addTrack reported at least one new add.
    if (added > 0) {
        recordEvent(t, RecommendationEventType.COLLECT_LOCAL)
    }
    val playlistTitle = localPl.list().firstOrNull { it.id == playlistId }?.title ?: "歌单"
    _collect.update { it.copy(visible = false) }
    _toast.value = "已将合集 ${all.size} 集加入本地「$playlistTitle」"
    refreshHome()
}
