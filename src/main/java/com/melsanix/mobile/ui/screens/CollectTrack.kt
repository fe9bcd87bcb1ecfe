/*
 * Zero-argument callback that binds one track and forwards it to the collect handler when invoked.
 */
package com.melsanix.mobile.ui.screens

import com.melsanix.mobile.domain.Track

private class CollectTrack(
    private val onCollectTrack: kotlin.Function1<com.melsanix.mobile.domain.Track, kotlin.Unit>,
    private val track: Track,
) : kotlin.Function0<kotlin.Unit> {
  override fun invoke(): kotlin.Unit {
    return onCollectTrack(track)
  }
}
