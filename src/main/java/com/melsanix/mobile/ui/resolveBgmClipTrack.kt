/*
 * Resolves a playable URL for the track at the app's current quality, after making sure guest
 * cookies are in place.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.domain.Track

internal suspend fun resolveBgmClipTrack(model: AppViewModel, track: Track): Track = runCatching {
    model.biliApi.ensureGuestCookies()
    model.biliApi.resolvePlayUrl(track, MelsanixApp.instance.currentQualityQn, false)
}.onFailure {
    throw IllegalStateException("取音频失败：${it.message ?: "网络错误"}")
}.getOrThrow()
