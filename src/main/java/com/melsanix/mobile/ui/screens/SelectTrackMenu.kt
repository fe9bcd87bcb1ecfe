/*
 * Zero-argument callback that opens a track's menu by storing that track's id in shared state.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.melsanix.mobile.domain.Track

private class SelectTrackMenu(
    private val track: Track,
    private val trackMenuId: MutableState<String?>,
) : kotlin.Function0<kotlin.Unit> {
  override fun invoke(): kotlin.Unit {
    trackMenuId.value = track.id
  }
}
