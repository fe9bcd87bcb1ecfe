/*
 * Zero-argument callback that plays one bound track along with the current page's track list, but
 * only while the shared playArmed flag is true.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.PlaylistDetailUiState

private class PlayTrackIfArmed(
    private val onPlayTrack: kotlin.Function2<com.melsanix.mobile.domain.Track, kotlin.collections.List<com.melsanix.mobile.domain.Track>, kotlin.Unit>,
    private val track: Track,
    private val state: PlaylistDetailUiState,
    private val playArmed: MutableState<Boolean>,
) : kotlin.Function0<kotlin.Unit> {
  override fun invoke() {
    // The flag is read at call time, so invoking it while unarmed does nothing.
    if (playArmed.value) onPlayTrack(track, state.tracks)
  }
}
