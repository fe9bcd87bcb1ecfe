package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.Track

data class BiliRecognizeUiState(
    val panelVisible: Boolean = false,
    val tracks: List<Track> = emptyList(),
)
