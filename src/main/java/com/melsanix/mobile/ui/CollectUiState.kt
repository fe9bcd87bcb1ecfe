package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.Track

data class CollectUiState(
    val visible: Boolean = false,
    val track: Track? = null,
    val toast: String? = null,
)
