/*
 * Sets the owner-face text for the current track, falling back to a view-model lookup.
 */
package com.melsanix.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melsanix.mobile.domain.PlaybackState

internal suspend fun refreshShortUpFace(
    vm: AppViewModel,
    playback: State<PlaybackState>,
    shortUpFace: MutableState<String>
) {
    val cur = playback.value.current
    shortUpFace.value = cur?.ownerFace.orEmpty()
    // A null track leaves the text empty, and a lookup runs only for a track whose stored face is
    // blank.
    if (shortUpFace.value.isBlank() && cur != null) shortUpFace.value = vm.loadOwnerFace(cur)
}
