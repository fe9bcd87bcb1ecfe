package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.Track

/** BGM recognition of the playing track by clip (ACR) or by the BGM model; modelName is the chosen BGM model. */
data class BgmUiState(
    val modelName: String = "",
    val identifying: Boolean = false,
    val title: String = "",
    val tracks: List<Track> = emptyList(),
    val message: String? = null,
)
