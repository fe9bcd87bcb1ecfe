/*
 * Recognition panel state: whether it shows, the matched tracks, loading, and the raw BGM tags.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.Track

data class BiliRecognizeUiState(
    val panelVisible: Boolean = false,
    val tracks: List<Track> = emptyList(),
    val loading: Boolean = false,
    /** 识别到的 BGM 标签原文，如「发现《夏夜晚风》林七」。 */
    val tags: List<String> = emptyList(),
)
